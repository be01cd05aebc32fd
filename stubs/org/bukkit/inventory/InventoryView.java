// Bukkit API stand-in: Spigot 1.20.4 signatures.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public abstract class InventoryView {
    public abstract HumanEntity getPlayer();
}
