// Stand-in for Paper's YamlConfiguration, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
  public void loadFromString(String contents) {
    map.clear();
    // A top level that is no map leaves the section empty here; Paper throws.
    if (new Yaml().load(contents) instanceof Map<?, ?> m) map.putAll(stringKeys(m));
  }

  private static Map<String, Object> stringKeys(Map<?, ?> m) {
    Map<String, Object> out = new LinkedHashMap<>();
    m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> sub ? stringKeys(sub) : v));
    return out;
  }

  // Empty when the file is missing; when it cannot be read, logged and empty.
  public static YamlConfiguration loadConfiguration(File file) {
    YamlConfiguration config = new YamlConfiguration();
    try {
      config.loadFromString(Files.readString(file.toPath()));
    } catch (NoSuchFileException e) {
      // nothing to load
    } catch (IOException | RuntimeException e) {
      Bukkit.getServer().getLogger().log(Level.SEVERE, "Cannot load " + file, e);
    }
    return config;
  }
}
