/*
 * Resolves typed player names through the plugin's task scheduler, so init must set the static
 * plugin before any lookup.
 */
package xyz.midezo.kyvereco.util;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.midezo.kyvereco.KyverEco;

public final class PlayerUtils {

    private static KyverEco plugin;

    private PlayerUtils() {
    }

    public static void init(JavaPlugin plugin) {
        PlayerUtils.plugin = (KyverEco) plugin;
    }

    /**
     * Finds a player by name off the main thread: the online player, else a player who has
     * played before, else null.
     */
    public static CompletableFuture<OfflinePlayer> findPlayerAsync(String name) {
        // The future completes inside the async task, so dependent stages run there unless moved.
        CompletableFuture<OfflinePlayer> future = new CompletableFuture<>();
        plugin.getTaskScheduler().runTaskAsync(() -> {
            // An exact online name wins; the offline lookup runs only when nobody online matches.
            Player online = Bukkit.getPlayerExact(name);
            if (online != null) {
                future.complete(online);
                return;
            }
            OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
            // A name never seen on this server gives null.
            future.complete(offline.hasPlayedBefore() ? offline : null);
        });
        return future;
    }
}
