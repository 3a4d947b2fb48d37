// Stand-in for Paper's PermissionDefault.
package org.bukkit.permissions;

public enum PermissionDefault { OP }
