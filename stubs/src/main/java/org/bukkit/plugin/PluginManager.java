// Stand-in for Paper's PluginManager.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
  void registerEvents(Listener listener, Plugin plugin);
  Plugin getPlugin(String name);
  Plugin[] getPlugins();
  boolean isPluginEnabled(String name);
  void disablePlugin(Plugin plugin);
}
