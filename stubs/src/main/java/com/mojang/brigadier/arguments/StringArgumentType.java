// Stand-in for Brigadier's StringArgumentType: a single word.
package com.mojang.brigadier.arguments;

public final class StringArgumentType implements ArgumentType<String> {

    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    @Override
    public String parse(String word) {
        // Any word passes here; Brigadier's word() accepts only letters, digits, _ - . and +.
        return word;
    }
}
