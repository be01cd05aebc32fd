// Bukkit API stand-in: Spigot 1.20.4 signatures.
package org.bukkit.scheduler;

public interface BukkitTask {
}
