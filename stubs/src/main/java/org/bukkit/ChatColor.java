// Stand-in for Paper's ChatColor.
package org.bukkit;

public enum ChatColor {
  RED;

  @Override
  public String toString() { return "\u00a7c"; }

  /**
   * Keeps the code's case; Bukkit lowercases it.
   */
  public static String translateAlternateColorCodes(char alt, String text) {
    return text.replaceAll("(?i)" + java.util.regex.Pattern.quote("" + alt) + "([0-9a-fk-orx])", "\u00a7$1");
  }
}
