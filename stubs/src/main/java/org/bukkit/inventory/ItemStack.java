// Stand-in for Paper's ItemStack.
package org.bukkit.inventory;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.*;

public class ItemStack {
  private final Material type;
  private ItemMeta meta;

  public ItemStack(Material type) {
    this.type = type;
    meta = type == Material.PLAYER_HEAD ? new Skull() : new Meta();
  }

  public Material getType() { return type; }
  /**
   * Returns the held meta itself, so edits apply at once; Bukkit returns a copy that must go back
   * through setItemMeta.
   */
  public ItemMeta getItemMeta() { return meta; }

  public boolean setItemMeta(ItemMeta meta) {
    this.meta = meta;
    return true;
  }

  private static class Meta implements ItemMeta {
    private Component name;
    private List<Component> lore;

    public Component displayName() { return name; }
    public void displayName(Component name) { this.name = name; }
    public List<Component> lore() { return lore; }
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
  }

  private static final class Skull extends Meta implements SkullMeta {
    private OfflinePlayer owner;

    public OfflinePlayer getOwningPlayer() { return owner; }

    public boolean setOwningPlayer(OfflinePlayer owner) {
      this.owner = owner;
      return true;
    }
  }
}
