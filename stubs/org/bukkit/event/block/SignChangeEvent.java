// Bukkit API stand-in.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, it has no block.
 */
public class SignChangeEvent extends Event implements Cancellable {
    private final Player player;
    private final String[] lines;

    public SignChangeEvent(Player thePlayer, String[] theLines) {
        player = thePlayer;
        lines = theLines;
    }

    public Player getPlayer() {
        return player;
    }

    public String[] getLines() {
        return lines;
    }
}
