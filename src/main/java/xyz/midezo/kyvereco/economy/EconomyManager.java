package xyz.midezo.kyvereco.economy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.data.DataMethods;
import xyz.midezo.kyvereco.data.DatabaseManager;
import xyz.midezo.kyvereco.model.PlayerBalance;
import xyz.midezo.kyvereco.model.TransactionID;
import xyz.midezo.kyvereco.model.TransactionType;
import xyz.midezo.kyvereco.util.NumberFormatting;
import xyz.midezo.kyvereco.util.TaskScheduler;
import xyz.midezo.libs.caffeine.cache.Cache;
import xyz.midezo.libs.caffeine.cache.Caffeine;

/**
 * Changes go to the caches and pending maps at once and reach the database on the periodic flush.
 * Reads check pending writes first, then the caches, then the database.
 */
public class EconomyManager {

    private final JavaPlugin plugin;
    private final DataMethods dataMethods;
    private final KyverEco kyverEco;
    private final DatabaseManager databaseManager;
    private final TaskScheduler taskScheduler;
    private final double startingBalance;

    // Caches
    private final Cache<UUID, PlayerBalance> balanceCache;
    private final Cache<UUID, Boolean> payToggleCache;
    private final Cache<UUID, List<TransactionID>> transactionCache;

    // Pending writes, flushed to the database periodically
    private final Map<UUID, Double> pendingBalanceWrites = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> pendingToggleWrites = new ConcurrentHashMap<>();

    // Global balance cache with TTL
    private Map<UUID, Double> allBalancesCache;
    private long lastAllBalancesCacheUpdate = 0;
    /**
     * The expiry is in milliseconds and is compared against System.currentTimeMillis().
     */
    private static final long ALL_BALANCES_CACHE_EXPIRY = 60000; // 1 minute

    // Flush task handle
    private ScheduledFuture<?> flushTask;
    private static final long FLUSH_INTERVAL = 10L; // 10 seconds (200 ticks)

    public EconomyManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // The cast throws ClassCastException if the plugin is not a KyverEco.
        this.kyverEco = (KyverEco) plugin;
        this.databaseManager = new DatabaseManager(plugin);
        this.databaseManager.initializeDatabase();
        this.taskScheduler = kyverEco.getTaskScheduler();
        this.startingBalance = plugin.getConfig().getDouble("starting-balance", 0.0);
        this.dataMethods = DatabaseManager.getEconomyMethods();

        // Initialize caches
        this.balanceCache = Caffeine.newBuilder()
                .maximumSize(5000L)
                .expireAfterAccess(5, TimeUnit.MINUTES)
                .build();

        this.payToggleCache = Caffeine.newBuilder()
                .maximumSize(5000L)
                .expireAfterAccess(10, TimeUnit.MINUTES)
                .build();

        // Expiry counts from the write, not from access, so a constantly viewed history is still
        // re-read at most 5 minutes after it was stored.
        this.transactionCache = Caffeine.newBuilder()
                .maximumSize(2000L)
                .expireAfterWrite(5, TimeUnit.MINUTES)
                .build();

        // Pre-load online player data
        preloadOnlinePlayersData();

        // Start the flush task
        startFlushTask();
    }

    /**
     * Preload balance and pay toggle data for online players
     */
    private void preloadOnlinePlayersData() {
        // The preload runs off the calling thread, and values land in the caches as each lookup
        // finishes. Reads before then fetch from the database themselves.
        CompletableFuture.runAsync(() -> {
            for (UUID playerId : Bukkit.getOnlinePlayers().stream().map(p -> p.getUniqueId()).toList()) {
                // Fetch and cache player data
                PlayerBalance balance = dataMethods.getBalance(playerId);
                if (balance != null) {
                    balanceCache.put(playerId, balance);
                }

                // Fetch and cache toggle status
                Boolean payToggle = dataMethods.getPayToggle(playerId);
                // The storage lookup returns a primitive, so a player with no stored setting
                // caches false, never null.
                payToggleCache.put(playerId, payToggle);
            }
        });
    }

    /**
     * Start the task that flushes pending writes to the database at regular
     * intervals
     */
    private void startFlushTask() {
        // The initial delay and the period are both 10 * 20 = 200 ticks, so the first flush runs
        // 200 ticks after startup.
        taskScheduler.runTaskTimer(this::flushPendingWrites, FLUSH_INTERVAL * 20L, FLUSH_INTERVAL * 20L);
    }

    /**
     * Flush all pending writes to the database
     */
    private void flushPendingWrites() {
        // Process balance writes
        if (!pendingBalanceWrites.isEmpty()) {
            // Create a copy to avoid concurrent modification
            Map<UUID, Double> writesToProcess = new HashMap<>(pendingBalanceWrites);
            // Removal uses remove(key, value), so an entry changed after the copy no longer
            // matches and stays queued; it is written on the next flush instead of being lost.
            writesToProcess.forEach(pendingBalanceWrites::remove);

            // Process each pending write
            for (Map.Entry<UUID, Double> entry : writesToProcess.entrySet()) {
                // Each entry is an absolute balance, not a delta, so writing the same entry twice
                // gives the same result.
                dataMethods.setBalance(entry.getKey(), entry.getValue());
            }
        }

        // Process toggle writes
        if (!pendingToggleWrites.isEmpty()) {
            // Create a copy to avoid concurrent modification
            Map<UUID, Boolean> togglesToProcess = new HashMap<>(pendingToggleWrites);
            togglesToProcess.forEach(pendingToggleWrites::remove);

            // Process each pending toggle change
            for (Map.Entry<UUID, Boolean> entry : togglesToProcess.entrySet()) {
                dataMethods.setPayToggle(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Pending values are checked first, so a queued balance is still returned after its
     * balanceCache entry has expired.
     */
    public double getBalance(UUID playerId) {
        // Check pending writes first
        Double pendingBalance = pendingBalanceWrites.get(playerId);
        if (pendingBalance != null) {
            return pendingBalance;
        }

        PlayerBalance playerBalance = balanceCache.getIfPresent(playerId);
        if (playerBalance == null) {
            // Cache miss - get from database
            playerBalance = dataMethods.getBalance(playerId);
            if (playerBalance != null) {
                balanceCache.put(playerId, playerBalance);
            }
        }
        return playerBalance != null ? playerBalance.getBalance() : 0.0;
    }

    public String getBalanceFormatted(UUID playerId) {
        return NumberFormatting.formatNum(getBalance(playerId));
    }

    public void setBalance(UUID playerId, double amount) {
        // Update cache immediately
        balanceCache.put(playerId, new PlayerBalance(playerId, amount));

        // Queue for DB write
        pendingBalanceWrites.put(playerId, amount);

        // Invalidate global balances cache
        invalidateAllBalancesCache();
    }

    /**
     * This is read-modify-write on the current value. With a balance of 100, adding 25 queues an
     * absolute 125, which the flush stores with setBalance rather than as an increment.
     */
    public void addBalance(UUID playerId, double amount) {
        // The pending write if there is one, else the cache, else the database
        double currentBalance = getBalance(playerId);

        double newAmount = currentBalance + amount;

        // Update cache immediately
        balanceCache.put(playerId, new PlayerBalance(playerId, newAmount));

        // Queue for DB write instead of immediate write
        pendingBalanceWrites.put(playerId, newAmount);

        // Invalidate global balances cache
        invalidateAllBalancesCache();
    }

    /**
     * There is no lower bound. A balance of 10 minus 25 queues -15.
     */
    public void subtractBalance(UUID playerId, double amount) {
        // The pending write if there is one, else the cache, else the database
        double currentBalance = getBalance(playerId);

        double newAmount = currentBalance - amount;

        // Update cache immediately
        balanceCache.put(playerId, new PlayerBalance(playerId, newAmount));

        // Queue for DB write instead of immediate write
        pendingBalanceWrites.put(playerId, newAmount);

        // Invalidate global balances cache
        invalidateAllBalancesCache();
    }

    public void resetBalance(UUID playerId) {
        // Update cache immediately
        balanceCache.put(playerId, new PlayerBalance(playerId, startingBalance));

        // Queue for DB write
        pendingBalanceWrites.put(playerId, startingBalance);

        // Invalidate global balances cache
        invalidateAllBalancesCache();
    }

    public Map<UUID, Double> getAllBalances() {
        long currentTime = System.currentTimeMillis();
        // The map is rebuilt when it is null or older than one minute. Every balance change nulls
        // it, so the next call reloads the whole table.
        if (allBalancesCache == null || currentTime - lastAllBalancesCacheUpdate > ALL_BALANCES_CACHE_EXPIRY) {
            // Get fresh data from database
            allBalancesCache = new HashMap<>(dataMethods.getAllBalances());

            // Apply any pending writes to the cache
            for (Map.Entry<UUID, Double> entry : pendingBalanceWrites.entrySet()) {
                // Overlaying pending values covers changes not yet flushed, which the table does
                // not contain yet.
                allBalancesCache.put(entry.getKey(), entry.getValue());
            }

            lastAllBalancesCacheUpdate = currentTime;
        }
        // Callers receive the same mutable HashMap instance until the next rebuild.
        return allBalancesCache;
    }

    private void invalidateAllBalancesCache() {
        allBalancesCache = null;
    }

    public void createTransactionID(UUID senderId, UUID receiverId, double amount, TransactionType transactionType) {
        // The id is the first 10 hex digits of a random UUID, upper-cased, giving 16^10 (about 1.1
        // trillion) possible values.
        String transactionID = UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();

        // Create transaction asynchronously
        CompletableFuture.runAsync(() -> {
            dataMethods.createTransactionID(senderId, receiverId, amount, transactionType, transactionID);

            // Invalidate the transaction cache for both players after database operation
            // completes
            transactionCache.invalidate(senderId);
            transactionCache.invalidate(receiverId);

            kyverEco.getHistoryGUI().refreshTransactions(senderId);
            kyverEco.getHistoryGUI().refreshTransactions(receiverId);
        });
    }

    public TransactionID getTransactionID(String transactionID) {
        return dataMethods.getTransactionID(transactionID);
    }

    public List<TransactionID> getTransactionHistory(UUID playerId) {
        // Try to get from cache first
        List<TransactionID> transactions = transactionCache.getIfPresent(playerId);
        if (transactions == null) {
            // Cache miss - get from database
            transactions = dataMethods.getTransactionHistory(playerId);
            // Empty lists are not cached, so a player with no history queries the database on
            // every call.
            if (transactions != null && !transactions.isEmpty()) {
                transactionCache.put(playerId, transactions);
            }
        }
        return transactions;
    }

    public boolean hasBalance(UUID playerId, double amount) {
        return getBalance(playerId) >= amount;
    }

    public boolean hasAccount(UUID playerId) {
        // Existence is judged from the all-balances map, so this can trigger a full table read
        // when that map is stale or invalidated.
        return getAllBalances().containsKey(playerId);
    }

    public void createAccount(UUID playerId) {
        if (!hasAccount(playerId)) {
            // New accounts get a pay toggle of true, while a player with no stored setting reads
            // false.
            setBalance(playerId, startingBalance);
            setPayToggle(playerId, true);
        }
    }

    public void setPayToggle(UUID playerId, boolean toggle) {
        // Update cache immediately
        payToggleCache.put(playerId, toggle);

        // Queue for DB write
        pendingToggleWrites.put(playerId, toggle);
    }

    public boolean getPayToggle(UUID playerId) {
        // Check pending writes first
        Boolean pendingToggle = pendingToggleWrites.get(playerId);
        if (pendingToggle != null) {
            return pendingToggle;
        }

        Boolean toggle = payToggleCache.getIfPresent(playerId);
        if (toggle == null) {
            // Cache miss - get from database
            toggle = dataMethods.getPayToggle(playerId);
            payToggleCache.put(playerId, toggle);
        }
        return toggle;
    }

    /**
     * Pending writes are flushed before dataMethods.close() so they still have an open connection
     * to reach the database.
     */
    public void close() {
        // Cancel the flush task
        if (flushTask != null) {
            flushTask.cancel(false);
        }

        // Flush any pending writes before closing
        flushPendingWrites();

        // Close the database connection
        dataMethods.close();
    }

    /**
     * Flush pending writes and clear all caches
     */
    public void clearCaches() {
        // First flush any pending writes
        flushPendingWrites();

        // Then clear all caches
        balanceCache.invalidateAll();
        // Caches are cleared only after the flush above, so reads that follow reload the values
        // just written.
        payToggleCache.invalidateAll();
        transactionCache.invalidateAll();
        allBalancesCache = null;
    }

    /**
     * Force flush all pending writes to the database
     */
    public void forceDatabaseSync() {
        flushPendingWrites();
    }
}
