// Stand-in for Paper's MemorySection.
package org.bukkit.configuration;

import java.util.*;

// A section of a loaded YAML tree, with dotted paths. As on Paper, a getter without a default falls back to the
// defaults section; one with a default does not.
public class MemorySection implements ConfigurationSection {
  protected final Map<String, Object> map;
  protected MemorySection defaults;

  protected MemorySection(Map<String, Object> map, MemorySection defaults) {
    this.map = map;
    this.defaults = defaults;
  }

  private Object own(String path) {
    Object o = map;
    for (String key : path.split("\\.")) o = o instanceof Map<?, ?> m ? m.get(key) : null;
    return o;
  }

  private Object value(String path) {
    Object o = own(path);
    return o == null && defaults != null ? defaults.value(path) : o;
  }

  public Set<String> getKeys(boolean deep) {
    // Paper returns every nested path for deep; here it throws.
    if (deep) throw new UnsupportedOperationException("deep keys"); // not needed here
    return new LinkedHashSet<>(map.keySet());
  }

  @SuppressWarnings("unchecked")
  public ConfigurationSection getConfigurationSection(String path) {
    Object o = own(path);
    MemorySection d = defaults == null ? null : (MemorySection) defaults.getConfigurationSection(path);
    return o instanceof Map<?, ?> m ? new MemorySection((Map<String, Object>) m, d) : o == null ? d : null;
  }

  public String getString(String path) { return value(path) == null ? null : value(path).toString(); }
  public String getString(String path, String def) { return own(path) == null ? def : own(path).toString(); }
  public int getInt(String path) { return value(path) instanceof Number n ? n.intValue() : 0; }
  public int getInt(String path, int def) { return own(path) instanceof Number n ? n.intValue() : def; }
  public long getLong(String path, long def) { return own(path) instanceof Number n ? n.longValue() : def; }
  public double getDouble(String path, double def) { return own(path) instanceof Number n ? n.doubleValue() : def; }
  public boolean getBoolean(String path) { return value(path) instanceof Boolean b && b; }
  public boolean getBoolean(String path, boolean def) { return own(path) instanceof Boolean b ? b : def; }

  public List<String> getStringList(String path) {
    List<String> list = new ArrayList<>();
    if (value(path) instanceof List<?> l) for (Object e : l) if (e != null && !(e instanceof Map || e instanceof Collection)) list.add(e.toString());
    return list;
  }
}
