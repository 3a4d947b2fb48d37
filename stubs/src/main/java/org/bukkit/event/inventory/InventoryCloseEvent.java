// Stand-in for Paper's InventoryCloseEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.*;

public class InventoryCloseEvent extends Event {
  private final InventoryView view;

  public InventoryCloseEvent(InventoryView view) { this.view = view; }

  public final HumanEntity getPlayer() { return view.getPlayer(); }
  public Inventory getInventory() { return view.getTopInventory(); }
}
