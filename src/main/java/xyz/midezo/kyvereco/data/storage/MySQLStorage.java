/*
 * Stores balances, transaction records and pay-toggle settings in three MySQL tables reached
 * through a Hikari connection pool. The constructor builds the pool from the Database.MySQL keys
 * and creates any missing tables. Each later method borrows one pooled connection, runs one
 * prepared statement and hands the connection back through try-with-resources. SQL errors are
 * logged with their stack trace and replaced by a fallback result of 0.0, false, null or an empty
 * collection, so callers cannot tell a failure from an absent row.
 */
package xyz.midezo.kyvereco.data.storage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.midezo.kyvereco.data.DataMethods;
import xyz.midezo.kyvereco.model.PlayerBalance;
import xyz.midezo.kyvereco.model.TransactionID;
import xyz.midezo.kyvereco.model.TransactionType;
import xyz.midezo.libs.hikari.HikariConfig;
import xyz.midezo.libs.hikari.HikariDataSource;

public class MySQLStorage implements DataMethods {

    private final JavaPlugin plugin;
    private final FileConfiguration databaseConfig;
    private HikariDataSource hikariDataSource;
    public MySQLStorage(JavaPlugin plugin, FileConfiguration databaseConfig) {
        this.plugin = plugin;
        this.databaseConfig = databaseConfig;
        // init runs before the constructor returns, so the pool and tables are ready before any
        // other method is called.
        init();

    }

    public void init() {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:mysql://" +
                databaseConfig.getString("Database.MySQL.host") +
                ":" +
                databaseConfig.getString("Database.MySQL.port") +
                "/" +
                databaseConfig.getString("Database.MySQL.database"));
        config.setUsername(databaseConfig.getString("Database.MySQL.user"));
        config.setPassword(databaseConfig.getString("Database.MySQL.password"));
        // Caps how many connections the pool keeps open at once.
        config.setMaximumPoolSize(databaseConfig.getInt("Database.MySQL.max-pool"));
        // Passed as a driver property, so the use-ssl boolean decides whether connections are
        // encrypted.
        config.addDataSourceProperty("useSSL", databaseConfig.getBoolean("Database.MySQL.use-ssl"));
        // These four driver settings cache prepared statements on each connection, up to 250
        // statements of at most 2048 characters of SQL, and prepare them on the server, which
        // suits the fixed statements each method repeats.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        config.addDataSourceProperty("useServerPrepStmts", "true");
        // Pool creation sits outside the try below, so only errors raised while creating tables
        // are caught and logged there.
        this.hikariDataSource = new HikariDataSource(config);
        try (Connection connection = hikariDataSource.getConnection(); Statement statement = connection.createStatement()) {
            // IF NOT EXISTS makes startup repeatable, but an existing table keeps its current
            // columns even if they differ from these; 36 characters fit a UUID in its hyphenated
            // text form.
            statement.execute("CREATE TABLE IF NOT EXISTS player_balance (UUID VARCHAR(36) PRIMARY KEY, balance DOUBLE)");
            // MySQL cannot use an unbounded TEXT column as a primary key
            statement.execute("CREATE TABLE IF NOT EXISTS transaction_history (" +
                    "transaction_id VARCHAR(255) PRIMARY KEY, " +
                    "receiver_uuid VARCHAR(36) NOT NULL, " +
                    "sender_uuid VARCHAR(36) NOT NULL, " +
                    "amount DOUBLE NOT NULL, " +
                    "transaction_type VARCHAR(32) NOT NULL, " +
                    "transaction_time DATETIME DEFAULT CURRENT_TIMESTAMP)");
            // The column default of false matches what getPayToggle returns for players without a
            // row.
            statement.execute("CREATE TABLE IF NOT EXISTS player_settings (UUID VARCHAR(36) PRIMARY KEY, toggle_receive BOOLEAN DEFAULT 0)");
        } catch(Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error connecting to MySQL:\n" + sw);
        }
    }

    @Override
    public void close() {
        // Guards against a pool that was never assigned; after close, methods can no longer borrow
        // connections and only log the resulting SQLException.
        if(hikariDataSource != null) {
            hikariDataSource.close();
        }
    }

    @Override
    public PlayerBalance getBalance(UUID playerId) {
        // Borrows a connection for this call only; try-with-resources returns it to the pool even
        // when the query throws.
        try (Connection connection = hikariDataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT balance FROM player_balance WHERE UUID = ?")) {
            statement.setString(1, playerId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                // No row and a SQL error both fall through to the 0.0 balance below.
                if (resultSet.next()) {
                    double balance = resultSet.getDouble("balance");
                    return new PlayerBalance(playerId, balance);
                }
            }
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error getting balance:\n" + sw);
        }

        return new PlayerBalance(playerId, 0.0);
    }

    @Override
    public void setBalance(UUID playerId, double amount) {
        // Inserts a row, or overwrites the balance when the UUID key already exists, so one call
        // serves both new and existing players.
        try (Connection connection = hikariDataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO player_balance (UUID, balance) VALUES (?, ?) ON DUPLICATE KEY UPDATE balance = VALUES(balance)")) {
            statement.setString(1, playerId.toString());
            statement.setDouble(2, amount);
            statement.executeUpdate();
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error setting balance:\n" + sw);
        }
    }

    @Override
    public void addBalance(UUID playerId, double amount) {
        // Changes only an existing row: for a player without one, zero rows match and nothing is
        // created, so a row must already exist (for example from setBalance) for the amount to
        // count.
        try (Connection connection = hikariDataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE player_balance SET balance = balance + ? WHERE UUID = ?")) {
            statement.setDouble(1, amount);
            statement.setString(2, playerId.toString());
            statement.executeUpdate();
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error adding balance:\n" + sw);
        }
    }

    @Override
    public void subtractBalance(UUID playerId, double amount) {
        // Same precondition as addBalance; the balance has no floor, so 10.0 minus 15.0 stores
        // -5.0.
        try (Connection connection = hikariDataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE player_balance SET balance = balance - ? WHERE UUID = ?")) {
            statement.setDouble(1, amount);
            statement.setString(2, playerId.toString());
            statement.executeUpdate();
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error subtracting balance:\n" + sw);
        }
    }

    @Override
    public void createTransactionID(UUID senderId, UUID receiverId, double amount, TransactionType transactionType, String transactionID) {
        // The time is bound from this JVM's clock rather than the column default, and a reused
        // transaction_id breaks the primary key, so that insert fails and is only logged.
        try (Connection connection = hikariDataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO transaction_history (transaction_id, receiver_uuid, sender_uuid, amount, transaction_type, transaction_time) " +
                             "VALUES (?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, transactionID);
            // Receiver goes in the second column and sender in the third, the reverse of the
            // parameter order.
            statement.setString(2, receiverId.toString());
            statement.setString(3, senderId.toString());
            statement.setDouble(4, amount);
            statement.setString(5, transactionType.name());
            statement.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            statement.executeUpdate();
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error creating transaction ID:\n" + sw);
        }
    }

    @Override
    public TransactionID getTransactionID(String transactionID) {
        // Returns null both when the ID is absent and when the query fails.
        try (Connection connection = hikariDataSource.getConnection()) {
            // Fetch the transaction from the database
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM transaction_history WHERE transaction_id = ?")) {
                statement.setString(1, transactionID);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        UUID receiverUUID = UUID.fromString(resultSet.getString("receiver_uuid"));
                        UUID senderUUID = UUID.fromString(resultSet.getString("sender_uuid"));
                        double amount = resultSet.getDouble("amount");
                        // valueOf throws IllegalArgumentException for a name that matches no
                        // constant; the SQLException handler does not catch it, so it reaches the
                        // caller.
                        TransactionType transactionType = TransactionType.valueOf(resultSet.getString("transaction_type"));
                        Timestamp transactionTime = resultSet.getTimestamp("transaction_time");

                        return new TransactionID(receiverUUID, senderUUID, amount, transactionType, transactionID, new Timestamp(transactionTime.getTime()));
                    }
                }
            }
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error getting transaction ID:\n" + sw);
        }
        return null;
    }

    @Override
    public List<TransactionID> getTransactionHistory(UUID playerId) {
        // The player's UUID is bound to both placeholders so the OR matches records they sent or
        // received; there is no ORDER BY, so row order is up to the server.
        try (Connection connection = hikariDataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT * FROM transaction_history WHERE receiver_uuid = ? OR sender_uuid = ?")) {

            statement.setString(1, playerId.toString());
            statement.setString(2, playerId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                List<TransactionID> transactionHistory = new ArrayList<>();

                while (resultSet.next()) {
                    UUID receiverUUID = UUID.fromString(resultSet.getString("receiver_uuid"));
                    UUID senderUUID = UUID.fromString(resultSet.getString("sender_uuid"));
                    double amount = resultSet.getDouble("amount");
                    TransactionType transactionType = TransactionType.valueOf(resultSet.getString("transaction_type"));
                    Timestamp transactionTime = resultSet.getTimestamp("transaction_time");
                    String transactionID = resultSet.getString("transaction_id");

                    transactionHistory.add(new TransactionID(receiverUUID, senderUUID, amount, transactionType, transactionID, new Timestamp(transactionTime.getTime())));
                }

                // Success returns a mutable ArrayList, empty when the player has no records, while
                // the failure path below returns an immutable empty list.
                return transactionHistory;
            }
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error fetching transaction history:\n" + sw);
        }
        return List.of();
    }

    @Override
    public Map<UUID, Double> getAllBalances() {
        // The result set is opened in the same resource list, so it closes before the statement
        // and connection; all rows are loaded into memory.
        try (Connection connection = hikariDataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM player_balance");
             ResultSet resultSet = statement.executeQuery()) {
            Map<UUID, Double> allBalances = new HashMap<>();
            while (resultSet.next()) {
                UUID playerId = UUID.fromString(resultSet.getString("UUID"));
                double balance = resultSet.getDouble("balance");
                allBalances.put(playerId, balance);
            }
            return allBalances;
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error fetching all balances:\n" + sw);
        }
        // Map.of() is immutable, unlike the HashMap returned on success.
        return Map.of();
    }

    @Override
    public void setPayToggle(UUID playerId, boolean toggleReceive) {
        // The update clause has its own placeholder, so the flag is bound twice: once for the
        // inserted values and once for the update.
        try (Connection connection = hikariDataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO player_settings (UUID, toggle_receive) VALUES (?, ?) ON DUPLICATE KEY UPDATE toggle_receive = ?")) {
            statement.setString(1, playerId.toString());
            statement.setBoolean(2, toggleReceive);
            statement.setBoolean(3, toggleReceive);
            statement.executeUpdate();
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error setting pay toggle:\n" + sw);
        }
    }

    @Override
    public boolean getPayToggle(UUID playerId) {
        try (Connection connection = hikariDataSource.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT toggle_receive FROM player_settings WHERE UUID = ?")) {
                statement.setString(1, playerId.toString());
                try (ResultSet resultSet = statement.executeQuery()) {
                    // A player without a row reads as false, the same value as the column default.
                    if (resultSet.next()) {
                        return resultSet.getBoolean("toggle_receive");
                    }
                }
            }
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error getting pay toggle:\n" + sw);
        }
        // A failed query also reads as false, the same result as a stored false.
        return false;
    }

}
