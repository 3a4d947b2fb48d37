// Stand-in for Paper's SkullMeta.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
  boolean setOwningPlayer(OfflinePlayer owner);
  OfflinePlayer getOwningPlayer();
}
