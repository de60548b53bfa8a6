// Stand-in for Brigadier's IntegerArgumentType: a whole number no less than a minimum.
package com.mojang.brigadier.arguments;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer(int min) {
        return new IntegerArgumentType(min);
    }

    @Override
    public Integer parse(String word) {
        int value;
        try {
            value = Integer.parseInt(word);
        } catch (NumberFormatException e) {
            // This stub throws IllegalArgumentException; Brigadier throws CommandSyntaxException
            // instead.
            throw new IllegalArgumentException("Invalid integer '" + word + "'");
        }
        if (value < minimum) {
            throw new IllegalArgumentException("Integer must not be less than " + minimum + ", found " + value);
        }
        return value;
    }
}
