// Stand-in for Paper's ConfigurationSection.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
  Set<String> getKeys(boolean deep);
  ConfigurationSection getConfigurationSection(String path);
  String getString(String path);
  String getString(String path, String def);
  int getInt(String path);
  int getInt(String path, int def);
  long getLong(String path, long def);
  double getDouble(String path, double def);
  boolean getBoolean(String path);
  boolean getBoolean(String path, boolean def);
  List<String> getStringList(String path);
}
