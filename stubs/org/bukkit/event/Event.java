// Bukkit API stand-in.
package org.bukkit.event;

public abstract class Event {
    // Kept here so that each Cancellable event needs no copy of it.
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
