// Stand-in for Paper's Command.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
  private final String name;
  private String description = "", usage = "";

  protected Command(String name) { this.name = name; }

  public abstract boolean execute(CommandSender sender, String label, String[] args);

  /**
   * Gives no names; Bukkit's default offers matching online player names.
   */
  public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }
  public String getName() { return name; }
  public String getDescription() { return description; }
  public String getUsage() { return usage; }

  public Command setDescription(String description) {
    this.description = description;
    return this;
  }

  public Command setUsage(String usage) {
    this.usage = usage;
    return this;
  }
}
