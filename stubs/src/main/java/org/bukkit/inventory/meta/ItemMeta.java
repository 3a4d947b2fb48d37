// Stand-in for Paper's ItemMeta.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface ItemMeta {
  Component displayName();
  void displayName(Component name);
  List<Component> lore();
  void lore(List<? extends Component> lore);
}
