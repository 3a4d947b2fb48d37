// Stand-in for PlaceholderAPI's PlaceholderAPI.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import standin.StandInServer;

public final class PlaceholderAPI {
  private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

  private PlaceholderAPI() {}

  // Replaces each %identifier_params% through the expansion registered for that identifier; an unknown
  // identifier or a null answer leaves the text as it is.
  public static String setPlaceholders(OfflinePlayer player, String text) {
    Matcher m = PLACEHOLDER.matcher(text);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      PlaceholderExpansion e = ((StandInServer) Bukkit.getServer()).placeholders.get(m.group(1).toLowerCase());
      String value = e == null ? null : e.onRequest(player, m.group(2));
      m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    return m.appendTail(out).toString();
  }
}
