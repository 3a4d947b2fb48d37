/*
 * Copies balances from EssentialsX user files into EconomyManager. migrateAll runs the import as
 * an async task and returns a future holding the count; migrateEssentials reads each user file,
 * skips unreadable ones and, unless forced, players who already have a balance, and writes only
 * when not a dry run.
 */
package xyz.midezo.kyvereco.migration;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.economy.EconomyManager;
import xyz.midezo.kyvereco.model.EconomyType;

/**
 * Imports balances from another economy plugin's data files.
 */
public class MigrationManager {

    private final KyverEco plugin;

    public MigrationManager(KyverEco plugin) {
        this.plugin = plugin;
    }

    /**
     * Migrates every player's balance off the main thread.
     *
     * @return the number of balances migrated, or that would be on a dry run
     */
    public CompletableFuture<Integer> migrateAll(EconomyType economyType, boolean dryRun, boolean force) {
        CompletableFuture<Integer> future = new CompletableFuture<>();
        plugin.getTaskScheduler().runTaskAsync(() -> {
            try {
                // The switch covers every EconomyType, so a new constant needs its own case here.
                future.complete(switch (economyType) {
                    case ESSENTIALS -> migrateEssentials(dryRun, force);
                });
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                plugin.getLogger().severe("Error migrating from " + economyType + ":\n" + sw);
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    // EssentialsX keeps each player in userdata/<uuid>.yml, the balance under "money" as a string
    private int migrateEssentials(boolean dryRun, boolean force) {
        Plugin essentials = plugin.getServer().getPluginManager().getPlugin("Essentials");
        // listFiles gives null when the userdata folder is missing or unreadable, which counts as
        // zero migrated.
        File[] userFiles = new File(essentials.getDataFolder(), "userdata").listFiles((dir, name) -> name.endsWith(".yml"));
        if (userFiles == null) {
            return 0;
        }

        EconomyManager economyManager = plugin.getEconomyManager();
        // Read once before the loop, so balances written during this run do not count as existing.
        Map<UUID, Double> existingBalances = economyManager.getAllBalances();
        int count = 0;
        for (File userFile : userFiles) {
            String money = YamlConfiguration.loadConfiguration(userFile).getString("money");
            UUID playerId;
            double balance;
            try {
                // The file name without its four-character .yml ending must parse as a UUID.
                playerId = UUID.fromString(userFile.getName().substring(0, userFile.getName().length() - 4));
                balance = Double.parseDouble(money);
            } catch (IllegalArgumentException | NullPointerException e) {
                plugin.getLogger().warning("Skipping " + userFile.getName() + ": no valid UUID or balance.");
                continue;
            }

            // Without force, players already holding a balance keep it.
            if (!force && existingBalances.containsKey(playerId)) {
                continue;
            }
            if (!dryRun) {
                economyManager.setBalance(playerId, balance);
            }
            count++;
        }
        return count;
    }
}
