// Stand-in for Brigadier's CommandDispatcher: keeps the registered trees and parses and runs input against them.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Keeps the builder itself as a root and returns it; Brigadier builds a command node here and
     * returns that node.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parse(roots, input, 0, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> parse(List<ArgumentBuilder<S, ?>> nodes, String input, int start, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandSyntaxException argumentError = null;
        // The first node that reads wins, with no retry of its siblings when deeper parsing fails;
        // Brigadier weighs every matching node and keeps the best parse.
        for (ArgumentBuilder<S, ?> node : nodes) {
            int end;
            if (node instanceof LiteralArgumentBuilder<?> literal) {
                end = start + literal.getLiteral().length();
                if (!input.startsWith(literal.getLiteral(), start) || (end < input.length() && input.charAt(end) != ' ')) {
                    continue;
                }
            } else {
                RequiredArgumentBuilder<S, ?> argument = (RequiredArgumentBuilder<S, ?>) node;
                try {
                    ArgumentType.Parsed<?> parsed = argument.getType().parse(input, start);
                    arguments.put(argument.getName(), parsed.value());
                    end = parsed.end();
                } catch (CommandSyntaxException e) {
                    argumentError = e;
                    continue;
                }
            }
            if (end >= input.length()) {
                if (node.getCommand() == null) {
                    throw new CommandSyntaxException("Unknown or incomplete command: " + input);
                }
                return node.getCommand();
            }
            return parse(node.getChildren(), input, end + 1, arguments);
        }
        if (argumentError != null) {
            throw new CommandSyntaxException(argumentError.getMessage() + " at position " + start + ": " + input);
        }
        throw new CommandSyntaxException("Unknown or incomplete command: " + input);
    }
}
