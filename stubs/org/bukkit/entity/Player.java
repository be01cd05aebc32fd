// Bukkit API stand-in: Spigot 1.20.4 signatures.
package org.bukkit.entity;

import java.net.InetSocketAddress;

public interface Player extends HumanEntity {
    String getDisplayName();

    InetSocketAddress getAddress();

    void kickPlayer(String message);
}
