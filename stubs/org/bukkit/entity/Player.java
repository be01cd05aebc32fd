// Bukkit API stand-in.
package org.bukkit.entity;

import java.net.InetSocketAddress;

/**
 * Bukkit's Player has many more methods.
 */
public interface Player extends HumanEntity {
    String getDisplayName();

    InetSocketAddress getAddress();

    void kickPlayer(String message);
}
