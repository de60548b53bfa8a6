// Stand-in for Brigadier's ArgumentType: parses one word of a command line.
package com.mojang.brigadier.arguments;

/**
 * Takes a word and throws IllegalArgumentException, unlike Brigadier, which reads a StringReader
 * and throws CommandSyntaxException.
 */
public interface ArgumentType<T> {
    /** Throws IllegalArgumentException saying why the word does not parse. */
    T parse(String word);
}
