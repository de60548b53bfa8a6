// Stand-in for Brigadier's CommandNode: a literal word or an argument, its requirement, command and children.
package com.mojang.brigadier.tree;

import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

public final class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final List<CommandNode<S>> children;

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command,
                       List<CommandNode<S>> children) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public boolean isArgument() {
        return type != null;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    /**
     * A literal gives the word when it is the node's name, else null; an argument gives the parsed
     * value or throws IllegalArgumentException saying why it does not parse.
     */
    public Object parse(String word) {
        if (type == null) return name.equals(word) ? word : null;
        return type.parse(word);
    }
}
