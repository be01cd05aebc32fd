// Bukkit API stand-in.
package org.bukkit;

import java.util.Date;

/**
 * Bukkit's can also pardon and list bans.
 */
public interface BanList<T> {
    enum Type {
        NAME,
        IP
    }

    BanEntry<T> addBan(String target, String reason, Date expires, String source);

    boolean isBanned(String target);
}
