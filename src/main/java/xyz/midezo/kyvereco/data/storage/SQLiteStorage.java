/*
 * Keeps player balances, transaction records and a per-player receive flag in a SQLite file under
 * the plugin data folder, reached through a Hikari pool that holds one connection. The constructor
 * calls init, which builds the pool, sets the journal mode and creates the three tables if they
 * are absent. After that, each data method borrows the connection, runs its statements, and hands
 * the connection back when its try-with-resources block ends. Data methods catch SQLException, log
 * the stack trace at severe level and return a default (zero balance, empty collection, null or
 * false) instead of throwing. close shuts the pool, after which no further calls can get a
 * connection.
 */
package xyz.midezo.kyvereco.data.storage;

import java.io.File;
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

import org.bukkit.plugin.java.JavaPlugin;

import xyz.midezo.kyvereco.data.DataMethods;
import xyz.midezo.kyvereco.model.PlayerBalance;
import xyz.midezo.kyvereco.model.TransactionID;
import xyz.midezo.kyvereco.model.TransactionType;
import xyz.midezo.libs.hikari.HikariConfig;
import xyz.midezo.libs.hikari.HikariDataSource;

public class SQLiteStorage implements DataMethods {

    private final JavaPlugin plugin;
    /**
     * Assigned by init and shared by every method, which all borrow their connection from it.
     */
    private HikariDataSource hikariDataSource;

    /**
     * init runs here, so the pool and tables exist before any other method can be called.
     */
    public SQLiteStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        init();
    }

    public void init() {
        HikariConfig config = new HikariConfig();

        // The folder is created first because SQLite creates a missing database file but not its
        // missing parent directories.
        File dbFolder = new File(plugin.getDataFolder(), "storage");
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        File dbFile = new File(dbFolder, "storage.db");
        // An absolute path keeps the JDBC URL independent of the server's working directory.
        String dbPath = dbFile.getAbsolutePath();

        config.setJdbcUrl("jdbc:sqlite:" + dbPath);
        // Hikari runs this query when it needs to check that a pooled connection still works.
        config.setConnectionTestQuery("SELECT 1");
        // With one pooled connection, calls run one at a time, and a caller waits while another
        // holds it; no method here asks for a second connection while holding one.
        config.setMaximumPoolSize(1);
        config.setPoolName("SQLitePool");

        hikariDataSource = new HikariDataSource(config);

        try (Connection connection = hikariDataSource.getConnection();
                Statement statement = connection.createStatement()) {

            // Enable WAL journaling
            statement.execute("PRAGMA journal_mode=WAL");
            // journal_mode=WAL is recorded in the database file and persists, while
            // synchronous=NORMAL applies to the connection it runs on.
            statement.execute("PRAGMA synchronous=NORMAL");

            // Create tables if they are missing
            statement.execute("CREATE TABLE IF NOT EXISTS player_balance (UUID TEXT PRIMARY KEY, balance REAL)");
            // transaction_time has a default, but createTransactionID always supplies its own
            // timestamp.
            statement.execute("CREATE TABLE IF NOT EXISTS transaction_history("
                    + "    transaction_id TEXT PRIMARY KEY,"
                    + "    receiver_uuid TEXT NOT NULL,"
                    + "    sender_uuid TEXT NOT NULL,"
                    + "    amount REAL NOT NULL,"
                    + "    transaction_type TEXT NOT NULL,"
                    + "    transaction_time DATETIME DEFAULT CURRENT_TIMESTAMP)");

            // A row inserted without toggle_receive gets 0, which reads back as false.
            statement.execute("CREATE TABLE IF NOT EXISTS player_settings("
                    + "    UUID TEXT PRIMARY KEY,"
                    + "    toggle_receive BOOLEAN DEFAULT 0)");
        } catch (Exception e) {
            // Setup errors are logged, not rethrown, so the constructor still returns and later
            // calls log their own errors if the tables are missing.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error connecting to SQLite:\n" + sw);
        }
    }

    @Override
    public void close() {
        // Guards against a pool that was never assigned.
        if (hikariDataSource != null) {
            hikariDataSource.close();
        }
    }

    @Override
    public PlayerBalance getBalance(UUID playerId) {
        // The connection and statement close in reverse order when the block ends, returning the
        // connection to the pool.
        try (Connection connection = hikariDataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT balance FROM player_balance WHERE UUID = ?")) {

            statement.setString(1, playerId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    double balance = resultSet.getDouble("balance");
                    return new PlayerBalance(playerId, balance);
                }
                // A player with no row reads as 0.0, the same value returned on a database error,
                // so callers cannot tell these cases apart.
                return new PlayerBalance(playerId, 0.0);
            }
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error getting balance:\n" + sw);
            return new PlayerBalance(playerId, 0.0);
        }
    }

    @Override
    public void setBalance(UUID playerId, double amount) {
        // INSERT OR REPLACE deletes any row with the same UUID primary key and inserts the new
        // one, so this both creates and overwrites; setting 50 for an existing player with 10
        // leaves one row with 50.
        try (Connection connection = hikariDataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "INSERT OR REPLACE INTO player_balance (UUID, balance) VALUES (?, ?)")) {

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
        // Both statements share one connection and run under the driver's default auto-commit, so
        // each commits on its own. For a new player adding 25, the insert makes a row with 0 and
        // the update raises it to 25. For a player already at 10, the insert is ignored and the
        // update gives 35.
        try (Connection connection = hikariDataSource.getConnection()) {
            // Insert a zero balance row if the player has none yet
            try (PreparedStatement insertIfNotExists = connection.prepareStatement(
                    "INSERT OR IGNORE INTO player_balance (UUID, balance) VALUES (?, 0)")) {
                insertIfNotExists.setString(1, playerId.toString());
                insertIfNotExists.executeUpdate();
            }

            try (PreparedStatement updateStatement = connection.prepareStatement(
                    "UPDATE player_balance SET balance = balance + ? WHERE UUID = ?")) {
                updateStatement.setDouble(1, amount);
                updateStatement.setString(2, playerId.toString());
                updateStatement.executeUpdate();
            }
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error adding balance:\n" + sw);
        }
    }

    @Override
    public void subtractBalance(UUID playerId, double amount) {
        // Unlike addBalance there is no insert first, so for a player with no row the update
        // matches nothing and no balance is stored.
        try (Connection connection = hikariDataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "UPDATE player_balance SET balance = balance - ? WHERE UUID = ?")) {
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
    public void createTransactionID(UUID senderId, UUID receiverId, double amount, TransactionType transactionType,
            String transactionID) {
        // transaction_id is the primary key, so reusing an existing id makes the insert fail; the
        // error is logged and nothing is stored.
        try (Connection connection = hikariDataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO transaction_history (transaction_id, receiver_uuid, sender_uuid, amount, transaction_type, transaction_time) VALUES (?, ?, ?, ?, ?, ?)")) {

            statement.setString(1, transactionID);
            statement.setString(2, receiverId.toString());
            statement.setString(3, senderId.toString());
            statement.setDouble(4, amount);
            statement.setString(5, transactionType.name());
            // The time comes from the JVM clock at the moment of the call, not from the column
            // default.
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
        // Returns null both when no row matches and when the query fails.
        try (Connection connection = hikariDataSource.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM transaction_history WHERE transaction_id = ?")) {

                statement.setString(1, transactionID);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        // UUID.fromString and TransactionType.valueOf throw
                        // IllegalArgumentException on text they cannot parse, and this method
                        // catches only SQLException.
                        UUID receiverUUID = UUID.fromString(resultSet.getString("receiver_uuid"));
                        UUID senderUUID = UUID.fromString(resultSet.getString("sender_uuid"));
                        double amount = resultSet.getDouble("amount");
                        TransactionType transactionType = TransactionType
                                .valueOf(resultSet.getString("transaction_type"));
                        Timestamp transactionTime = resultSet.getTimestamp("transaction_time");
                        return new TransactionID(receiverUUID, senderUUID, amount, transactionType, transactionID,
                                transactionTime);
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
        try (Connection connection = hikariDataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT * FROM transaction_history WHERE receiver_uuid = ? OR sender_uuid = ?")) {
            statement.setString(1, playerId.toString());
            statement.setString(2, playerId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                // An empty list is returned when the player has no records; the error path returns
                // an immutable empty list.
                List<TransactionID> transactions = new ArrayList<>();
                while (resultSet.next()) {
                    UUID receiverUUID = UUID.fromString(resultSet.getString("receiver_uuid"));
                    UUID senderUUID = UUID.fromString(resultSet.getString("sender_uuid"));
                    double amount = resultSet.getDouble("amount");
                    TransactionType transactionType = TransactionType
                            .valueOf(resultSet.getString("transaction_type"));
                    Timestamp transactionTime = resultSet.getTimestamp("transaction_time");
                    transactions.add(new TransactionID(receiverUUID, senderUUID, amount, transactionType,
                            resultSet.getString("transaction_id"), transactionTime));
                }
                // Each element carries its own transaction_id read from the row, unlike
                // getTransactionID, which reuses the id it was given.
                return transactions;
            }
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error getting transaction history:\n" + sw);
            return List.of();
        }
    }

    @Override
    public Map<UUID, Double> getAllBalances() {
        // The result set is opened in the same resource list, so it closes before the statement
        // and the connection.
        try (Connection connection = hikariDataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT * FROM player_balance");
                ResultSet resultSet = statement.executeQuery()) {

            Map<UUID, Double> balances = new HashMap<>();
            while (resultSet.next()) {
                // UUID is the table's primary key, so each player appears once and no put
                // overwrites another row's value.
                UUID playerId = UUID.fromString(resultSet.getString("UUID"));
                double balance = resultSet.getDouble("balance");
                balances.put(playerId, balance);
            }
            return balances;
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error getting all balances:\n" + sw);
            // On failure the map is immutable and empty, so callers that need to modify it must
            // copy it.
            return Map.of();
        }
    }

    @Override
    public void setPayToggle(UUID playerId, boolean toggleReceive) {
        // ON CONFLICT DO UPDATE keeps the existing row and changes only toggle_receive, taking the
        // value from EXCLUDED, the row this insert proposed.
        try (Connection connection = hikariDataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO player_settings (UUID, toggle_receive) VALUES (?, ?) " +
                                "ON CONFLICT(UUID) DO UPDATE SET toggle_receive = EXCLUDED.toggle_receive")) {

            statement.setString(1, playerId.toString());
            // setBoolean stores true as 1 and false as 0 in SQLite.
            statement.setBoolean(2, toggleReceive);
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
                    if (resultSet.next()) {
                        // getBoolean reads 0 as false and any other stored number as true.
                        return resultSet.getBoolean("toggle_receive");
                    }
                }
            }
        } catch (SQLException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error getting pay toggle:\n" + sw);
        }
        // A missing row, a stored false and a failed query all give false here.
        return false;
    }
}
