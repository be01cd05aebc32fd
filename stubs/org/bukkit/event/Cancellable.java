// Bukkit API stand-in: Spigot 1.20.4 signatures.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
