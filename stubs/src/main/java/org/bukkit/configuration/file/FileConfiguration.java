// Stand-in for Paper's FileConfiguration.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
  protected FileConfiguration() { super(new LinkedHashMap<>(), null); }

  public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }
}
