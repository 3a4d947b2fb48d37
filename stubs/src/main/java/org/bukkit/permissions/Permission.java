// Stand-in for Paper's Permission.
package org.bukkit.permissions;

public class Permission {
  private final String name;

  /**
   * The default value is dropped here; Bukkit's Permission keeps it.
   */
  public Permission(String name, PermissionDefault defaultValue) { this.name = name; }

  public String getName() { return name; }
}
