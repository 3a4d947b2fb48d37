// Stand-in for Paper's SimpleCommandMap.
package org.bukkit.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap implements CommandMap {
  protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

  // "prefix:name" always, "name" unless another command has it.
  @Override
  public boolean register(String fallbackPrefix, Command command) {
    // Aliases are not registered here; Bukkit's register also adds each of the command's aliases.
    String name = command.getName().toLowerCase();
    knownCommands.put(fallbackPrefix.toLowerCase() + ":" + name, command);
    return knownCommands.putIfAbsent(name, command) == null;
  }

  public Map<String, Command> getKnownCommands() { return knownCommands; }
}
