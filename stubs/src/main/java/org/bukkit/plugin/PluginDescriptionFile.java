// Stand-in for Paper's PluginDescriptionFile.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
  private final String name, version;

  public PluginDescriptionFile(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public String getName() { return name; }
  public String getVersion() { return version; }
}
