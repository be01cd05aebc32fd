// Bukkit API stand-in: Spigot 1.20.4 signatures.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    String getTitle();

    List<String> getPages();
}
