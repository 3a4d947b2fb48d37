// Stand-in for Paper's PluginCommand.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
  private CommandExecutor executor;
  private TabCompleter completer;

  protected PluginCommand(String name, Plugin owner) { super(name); }

  /**
   * Only runs the executor; Bukkit's also tests the permission and shows the usage message when it
   * returns false.
   */
  @Override
  public boolean execute(CommandSender sender, String label, String[] args) { return executor.onCommand(sender, this, label, args); }

  @Override
  public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
    List<String> list = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
    return list == null ? List.of() : list;
  }

  public void setExecutor(CommandExecutor executor) { this.executor = executor; }
  public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
