// Stand-in for Paper's InventoryHolder.
package org.bukkit.inventory;

public interface InventoryHolder {}
