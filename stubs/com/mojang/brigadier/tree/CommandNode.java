/* Stand-in for Brigadier (com.mojang.brigadier), Mojang's command library, which no registry here serves: a small working replacement with only what the mod calls. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A literal node (argumentType null) matches its name; an argument node parses with its type.
 */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> argumentType;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> argumentType, Command<S> command) {
        this.name = name;
        this.argumentType = argumentType;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getArgumentType() {
        return argumentType;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * Brigadier returns a Collection of the child nodes; this stub gives the live map by name.
     */
    public Map<String, CommandNode<S>> getChildren() {
        return children;
    }

    /** Merges a node into this one's children, as the real dispatcher does on re-registration. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        node.children.values().forEach(existing::addChild);
    }
}
