// Stand-in for Paper's CommandSender: who types a command and reads the answers.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
