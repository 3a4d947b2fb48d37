/*
 * Reads database.yml from the plugin's data folder and picks a storage backend from its
 * Database.Database-Type key. It publishes that backend through a static accessor, so
 * initializeDatabase must run after construction, and getEconomyMethods returns null until a
 * supported type has been initialized.
 */
package xyz.midezo.kyvereco.data;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.midezo.kyvereco.data.storage.MongoDBStorage;
import xyz.midezo.kyvereco.data.storage.MySQLStorage;
import xyz.midezo.kyvereco.data.storage.SQLiteStorage;

public class DatabaseManager {

    private final JavaPlugin plugin;
    /**
     * Static, so getEconomyMethods can serve it without an instance, and every DatabaseManager
     * shares it.
     */
    private static DataMethods dataMethods;
    private final FileConfiguration databaseConfig;
    private final String databaseType;
    public DatabaseManager(JavaPlugin plugin) {
        this.plugin = plugin;
        File databaseFile = new File(plugin.getDataFolder(), "database.yml");
        this.databaseConfig = YamlConfiguration.loadConfiguration(databaseFile);
        // Lowercased so that MySQL or MONGODB in the file match the switch; an absent key falls
        // back to sqlite.
        this.databaseType = databaseConfig.getString("Database.Database-Type", "sqlite").toLowerCase();
    }

    public void initializeDatabase() {
        switch (databaseType) {
            case "sqlite" -> dataMethods = new SQLiteStorage(plugin);
            case "mysql" -> dataMethods = new MySQLStorage(plugin, databaseConfig);
            case "mongodb" -> dataMethods = new MongoDBStorage(plugin, databaseConfig);
            // An unknown type only logs a warning and leaves the shared backend as it was.
            default -> plugin.getLogger().warning("Unsupported database type: " + databaseType);
        }
    }

    public static DataMethods getEconomyMethods() {
        return dataMethods;
    }
}
