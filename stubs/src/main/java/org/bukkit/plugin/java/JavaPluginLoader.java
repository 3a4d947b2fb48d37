// Stand-in for Paper's JavaPluginLoader.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
  private JavaPluginLoader() {}

  // The plug-in object of a main class, or of a host plug-in without code of its own when main is null.
  public static JavaPlugin create(Class<?> main, Server server, PluginDescriptionFile description, File dataFolder,
      ClassLoader loader, Logger logger) throws ReflectiveOperationException {
    JavaPlugin p = main == null ? new JavaPlugin() {} : (JavaPlugin) main.getDeclaredConstructor().newInstance();
    p.init(server, description, dataFolder, loader, logger);
    return p;
  }

  // onEnable or onDisable, when the state changes.
  public static void setEnabled(JavaPlugin plugin, boolean enabled) { plugin.setEnabled(enabled); }
}
