// Stand-in for Paper's Commands registrar: registered nodes become the server's commands.
package io.papermc.paper.command.brigadier;

import java.util.Map;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

public final class Commands {
    private final Map<String, CommandNode<CommandSourceStack>> commands;

    public Commands(Map<String, CommandNode<CommandSourceStack>> commands) {
        this.commands = commands;
    }

    public static ArgumentBuilder<CommandSourceStack> literal(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    public static <T> ArgumentBuilder<CommandSourceStack> argument(String name, ArgumentType<T> type) {
        return new ArgumentBuilder<>(name, type);
    }

    /** The stand-in has no help pages, so the description is not kept. */
    public void register(CommandNode<CommandSourceStack> node, String description) {
        // Returns nothing, unlike Paper's register, which returns the registered labels.
        commands.put(node.getName(), node);
    }
}
