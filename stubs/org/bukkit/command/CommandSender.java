// Bukkit API stand-in: Spigot 1.20.4 signatures.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
