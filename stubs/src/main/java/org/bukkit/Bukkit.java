// Stand-in for Paper's Bukkit.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.*;
import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
  private static Server server;

  private Bukkit() {}

  public static Server getServer() { return server; }
  /**
   * Replaces any earlier server, whereas Bukkit's setServer refuses a second one.
   */
  public static void setServer(Server s) { server = s; }
  public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
  public static Player getPlayer(UUID id) { return server.getPlayer(id); }
  public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
  public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
  public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
  public static PluginManager getPluginManager() { return server.getPluginManager(); }
  public static BukkitScheduler getScheduler() { return server.getScheduler(); }
  public static ServicesManager getServicesManager() { return server.getServicesManager(); }
  public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return server.createInventory(owner, size, title); }
  // Folia only; this is a plain Paper server.
  public static GlobalRegionScheduler getGlobalRegionScheduler() { throw new UnsupportedOperationException("Not Folia"); }
  /**
   * Throws here, while Paper's Bukkit returns an async scheduler.
   */
  public static AsyncScheduler getAsyncScheduler() { throw new UnsupportedOperationException("Not Folia"); }
}
