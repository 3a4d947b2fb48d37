// Stand-in for Paper's Server.
package org.bukkit;

import java.util.*;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
  String getBukkitVersion();
  Logger getLogger();
  Collection<? extends Player> getOnlinePlayers();
  Player getPlayer(UUID id);
  Player getPlayerExact(String name);
  OfflinePlayer getOfflinePlayer(UUID id);
  OfflinePlayer getOfflinePlayer(String name);
  PluginManager getPluginManager();
  BukkitScheduler getScheduler();
  ServicesManager getServicesManager();
  Inventory createInventory(InventoryHolder owner, int size, Component title);
}
