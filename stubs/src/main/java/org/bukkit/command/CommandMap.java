// Stand-in for Paper's CommandMap.
package org.bukkit.command;

public interface CommandMap {
  boolean register(String fallbackPrefix, Command command);
}
