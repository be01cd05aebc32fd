// Bukkit API stand-in: Spigot 1.20.4 signatures.
package org.bukkit.command;

public abstract class Command {
}
