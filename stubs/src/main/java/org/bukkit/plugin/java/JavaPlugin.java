// Stand-in for Paper's JavaPlugin.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin {
  private Server server;
  private PluginDescriptionFile description;
  private File dataFolder;
  private ClassLoader loader;
  private Logger logger;
  private boolean enabled;
  private FileConfiguration config;

  final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader, Logger logger) {
    this.server = server;
    this.description = description;
    this.dataFolder = dataFolder;
    this.loader = loader;
    this.logger = logger;
  }

  public void onLoad() {}
  public void onEnable() {}
  public void onDisable() {}

  protected final void setEnabled(boolean enabled) {
    if (this.enabled == enabled) return;
    this.enabled = enabled;
    logger.info((enabled ? "Enabling " : "Disabling ") + getName() + " v" + description.getVersion());
    if (enabled) onEnable();
    else onDisable();
  }

  public final boolean isEnabled() { return enabled; }
  public final String getName() { return description.getName(); }
  public final PluginDescriptionFile getDescription() { return description; }
  public final File getDataFolder() { return dataFolder; }
  public final Server getServer() { return server; }
  public Logger getLogger() { return logger; }
  // Only plugin.yml commands are found here, and the stand-in reads none (KyverEco declares none).
  public PluginCommand getCommand(String name) { return null; }

  // A resource of the plug-in's own jar or class folder, as on Paper.
  private InputStream resource(String path) throws IOException {
    URL url = ((URLClassLoader) loader).findResource(path);
    return url == null ? null : url.openStream();
  }

  public void saveResource(String path, boolean replace) {
    File out = new File(dataFolder, path);
    if (out.exists() && !replace) {
      logger.warning("Could not save " + out + " because it already exists.");
      return;
    }
    try (InputStream in = resource(path)) {
      if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
      out.getParentFile().mkdirs();
      Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not save " + out, e);
    }
  }

  public void saveDefaultConfig() {
    if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
  }

  // The data folder's config.yml, with the jar's config.yml as its defaults.
  public void reloadConfig() {
    config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    try (InputStream in = resource("config.yml")) {
      YamlConfiguration defaults = new YamlConfiguration();
      if (in != null) defaults.loadFromString(new String(in.readAllBytes(), "UTF-8"));
      config.setDefaults(defaults);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not read the default config.yml", e);
    }
  }

  public FileConfiguration getConfig() {
    if (config == null) reloadConfig();
    return config;
  }

  /**
   * Matches the exact class among loaded plug-ins; Paper finds the plug-in through the class's own
   * loader instead.
   */
  public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
    for (Plugin p : Bukkit.getPluginManager().getPlugins()) if (p.getClass() == type) return type.cast(p);
    throw new IllegalArgumentException(type.getName() + " is not a loaded plug-in");
  }
}
