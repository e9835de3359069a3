// Stand-in for Brigadier's ArgumentType: reads one argument from the input at a position.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses from input[start..] and returns the value with the position after it. */
    Parsed<T> parse(String input, int start) throws CommandSyntaxException;

    record Parsed<T>(T value, int end) {
    }
}
