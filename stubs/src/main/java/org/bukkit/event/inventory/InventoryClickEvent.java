// Stand-in for Paper's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.*;

// A click on a slot of the view's top inventory.
public class InventoryClickEvent extends Event {
  private final InventoryView view;
  private final int slot;

  public InventoryClickEvent(InventoryView view, int slot) {
    this.view = view;
    this.slot = slot;
  }

  public InventoryView getView() { return view; }
  public HumanEntity getWhoClicked() { return view.getPlayer(); }
  public Inventory getClickedInventory() { return view.getTopInventory(); }
  public int getSlot() { return slot; }
  public void setCancelled(boolean cancel) {} // a click moves no items here anyway
}
