/* Stand-in for Brigadier (com.mojang.brigadier), Mojang's command library, which no registry here serves: a small working replacement with only what the mod calls. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses a typed line down the literal and argument tree and runs the command of the deepest
 * node reached.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChildren().get(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        String rest = input.trim();
        while (!rest.isEmpty()) {
            int space = rest.indexOf(' ');
            String word = space < 0 ? rest : rest.substring(0, space);
            String after = space < 0 ? "" : rest.substring(space + 1).trim();
            CommandNode<S> next = node.getChildren().get(word);
            if (next != null && next.getArgumentType() == null) {
                node = next;
                rest = after;
                continue;
            }
            // Only the first argument child is tried and there is no backtracking; real Brigadier
            // parses every argument child that could match and keeps the best result.
            CommandNode<S> argument = node.getChildren().values().stream()
                    .filter(child -> child.getArgumentType() != null).findFirst().orElse(null);
            if (argument == null) {
                throw new CommandSyntaxException(node == root
                        ? "Unknown command: " + word
                        : "Incorrect argument for command: " + word);
            }
            boolean greedy = argument.getArgumentType().greedy();
            arguments.put(argument.getName(), argument.getArgumentType().parse(greedy ? rest : word));
            node = argument;
            rest = greedy ? "" : after;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
