// Stand-in for PlaceholderAPI's PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import standin.StandInServer;

public abstract class PlaceholderExpansion {
  public abstract String getIdentifier();

  public abstract String getAuthor();

  public abstract String getVersion();

  public String onRequest(OfflinePlayer player, String params) { return null; }

  // Registers with the PlaceholderAPI host plug-in of the running server.
  public boolean register() {
    ((StandInServer) Bukkit.getServer()).placeholders.put(getIdentifier().toLowerCase(), this);
    return true;
  }
}
