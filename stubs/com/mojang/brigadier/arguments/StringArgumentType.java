// Stand-in for Brigadier's StringArgumentType: greedyString() takes the rest of the line, spaces included.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public Parsed<String> parse(String input, int start) {
        return new Parsed<>(input.substring(start), input.length());
    }
}
