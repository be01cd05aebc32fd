// Bukkit API stand-in.
package org.bukkit.inventory.meta;

public interface ItemMeta {
    String getDisplayName();
}
