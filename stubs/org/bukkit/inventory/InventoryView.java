// Bukkit API stand-in.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public abstract class InventoryView {
    /**
     * Bukkit's view also holds inventories.
     */
    public abstract HumanEntity getPlayer();
}
