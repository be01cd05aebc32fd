// Bukkit API stand-in: Spigot 1.20.4 signatures.
package org.bukkit;

public interface World {
    String getName();
}
