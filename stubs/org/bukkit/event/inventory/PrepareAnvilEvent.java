// Bukkit API stand-in.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit's extends an inventory event; this one keeps only a view and a result.
 */
public class PrepareAnvilEvent extends Event {
    private final InventoryView view;
    private ItemStack result;

    public PrepareAnvilEvent(InventoryView inventory, ItemStack result) {
        view = inventory;
        this.result = result;
    }

    public InventoryView getView() {
        return view;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
