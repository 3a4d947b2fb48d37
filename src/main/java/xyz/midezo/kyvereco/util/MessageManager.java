/*
 * Keeps messages.yml in memory until reload replaces it. sendMessage and sendActionBar share
 * format, which looks a key up and fills placeholders; the static translateColors is also used by
 * the GUIs for titles and items.
 */
package xyz.midezo.kyvereco.util;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sends the messages of messages.yml, with their {placeholders} filled and & colour codes applied.
 */
public class MessageManager {

    private final JavaPlugin plugin;
    private YamlConfiguration messages;

    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    public static Component translateColors(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    public void sendMessage(CommandSender sender, String key, Map<String, String> placeholders) {
        String message = format(key, placeholders);
        if (message != null) {
            sender.sendMessage(translateColors(message));
        }
    }

    public void sendActionBar(Player player, String key, Map<String, String> placeholders) {
        String message = format(key, placeholders);
        if (message != null) {
            player.sendActionBar(translateColors(message));
        }
    }

    // An empty or missing message is not sent
    private String format(String key, Map<String, String> placeholders) {
        String message = messages.getString(key);
        if (message == null || message.isEmpty()) {
            return null;
        }
        // Example: "&aPaid {amount}" with amount "1,250.00" becomes "&aPaid 1,250.00" before
        // colouring; placeholders not in the map stay as written.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // String.valueOf turns a null value into the text "null".
            message = message.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return message;
    }
}
