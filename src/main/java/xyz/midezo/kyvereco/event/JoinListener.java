/*
 * Creates an economy account the first time a player joins, running the check through the plugin's
 * task scheduler for that player.
 */
package xyz.midezo.kyvereco.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.economy.EconomyManager;
import xyz.midezo.kyvereco.util.TaskScheduler;

public class JoinListener implements Listener {
    private final KyverEco plugin;
    private final EconomyManager economyManager;
    private final TaskScheduler taskScheduler;
    private final double startingBalance;

    public JoinListener(JavaPlugin plugin, EconomyManager economyManager) {
        // The cast requires the passed plugin to be a KyverEco; any other JavaPlugin throws
        // ClassCastException here, before the scheduler is looked up.
        this.plugin = (KyverEco) plugin;
        this.economyManager = economyManager;
        this.taskScheduler = this.plugin.getTaskScheduler();
        this.startingBalance = plugin.getConfig().getDouble("starting-balance", 0.0);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Runs on the player's own scheduler so it is safe on region-threaded servers
        this.taskScheduler.runEntityTask(player, p -> {
            // Only a first join reaches createAccount, so returning players keep their existing
            // account.
            if (!player.hasPlayedBefore()) {
                UUID uuid = player.getUniqueId();
                economyManager.createAccount(uuid);
            }
        });
    }
}
