// Stand-in for Paper's CommandSender.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permission;

public interface CommandSender extends Audience {
  void sendMessage(String message);
  String getName();
  boolean hasPermission(String name);
  boolean hasPermission(Permission permission);
}
