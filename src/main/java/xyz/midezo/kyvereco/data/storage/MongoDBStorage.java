/*
 * Stores balances, transaction records and pay-toggle settings as documents in three MongoDB
 * collections, with player documents keyed by the string form of the UUID. The constructor
 * connects at once using the configured URI and database name. Each other method reads or writes a
 * single collection, and balance and setting writes use upserts, so the first write creates a
 * player's document. Reads turn documents back into PlayerBalance and TransactionID objects and
 * return 0.0, false or null when nothing matches.
 */
package xyz.midezo.kyvereco.data.storage;

import java.io.PrintWriter;
import java.io.StringWriter;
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
import xyz.midezo.libs.bson.Document;
import xyz.midezo.libs.mongodb.client.MongoClient;
import xyz.midezo.libs.mongodb.client.MongoClients;
import xyz.midezo.libs.mongodb.client.MongoCollection;
import xyz.midezo.libs.mongodb.client.MongoDatabase;
import xyz.midezo.libs.mongodb.client.model.UpdateOptions;

public class MongoDBStorage implements DataMethods {
    private final JavaPlugin plugin;
    private final FileConfiguration databaseConfig;
    private MongoClient mongoClient;
    private MongoCollection<Document> balanceCollection;
    private MongoCollection<Document> transactionHistoryCollection;
    private MongoCollection<Document> playerSettingsCollection;
    public MongoDBStorage(JavaPlugin plugin, FileConfiguration databaseConfig) {
        this.plugin = plugin;
        this.databaseConfig = databaseConfig;
        // Connection happens in the constructor; on failure init only logs, leaving the client and
        // collections null, so later calls on this instance throw NullPointerException.
        init();
    }

    private void init() {
        try {
            // Missing keys default to a server on localhost at MongoDB's standard port and a
            // database named kyvereco.
            String uri = databaseConfig.getString("Database.MongoDB.uri", "mongodb://localhost:27017");
            String databaseName = databaseConfig.getString("Database.MongoDB.database", "kyvereco");

            this.mongoClient = MongoClients.create(uri);
            MongoDatabase mongoDatabase = mongoClient.getDatabase(databaseName);

            balanceCollection = mongoDatabase.getCollection("player_balance");
            transactionHistoryCollection = mongoDatabase.getCollection("transaction_history");
            playerSettingsCollection = mongoDatabase.getCollection("player_settings");

            plugin.getLogger().info("Successfully connected to MongoDB!");
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            plugin.getLogger().severe("Error connecting to MongoDB:\n" + sw);
        }
    }

    @Override
    public PlayerBalance getBalance(UUID playerId) {
        // Only the first matching document is used; a player with no document reads as a balance
        // of 0.0 rather than null.
        Document document = balanceCollection.find(new Document("UUID", playerId.toString())).first();
        if (document != null) {
            double balance = document.getDouble("balance");
            return new PlayerBalance(playerId, balance);
        }
        return new PlayerBalance(playerId, 0.0);
    }

    @Override
    public void setBalance(UUID playerId, double amount) {
        Document query = new Document("UUID", playerId.toString());
        Document update = new Document("$set", new Document("balance", amount));
        // Upsert inserts a document holding just UUID and balance when none matches, so this also
        // works for players never seen before.
        balanceCollection.updateOne(query, update, new UpdateOptions().upsert(true));
    }

    @Override
    public void addBalance(UUID playerId, double amount) {
        Document query = new Document("UUID", playerId.toString());
        // $inc with upsert treats a missing balance as zero, so adding 25.0 for a new player
        // stores 25.0; the server applies the increment within a single update.
        Document update = new Document("$inc", new Document("balance", amount));
        balanceCollection.updateOne(query, update, new UpdateOptions().upsert(true));
    }

    @Override
    public void subtractBalance(UUID playerId, double amount) {
        Document query = new Document("UUID", playerId.toString());
        // Negating the amount reuses $inc, and no lower bound is checked: subtracting 15.0 from
        // 10.0 leaves -5.0, and a new player starts at -15.0.
        Document update = new Document("$inc", new Document("balance", -amount));
        balanceCollection.updateOne(query, update, new UpdateOptions().upsert(true));
    }

    @Override
    public void createTransactionID(UUID senderId, UUID receiverId, double amount, TransactionType transactionType, String transactionID) {
        // Receiver is stored before sender, the reverse of the parameter order; the type is stored
        // by enum name so valueOf can read it back, and the time comes from this JVM's clock as a
        // BSON date.
        Document transaction = new Document("transaction_id", transactionID)
                .append("receiver_uuid", receiverId.toString())
                .append("sender_uuid", senderId.toString())
                .append("amount", amount)
                .append("transaction_type", transactionType.name())
                .append("transaction_time", new java.util.Date());

        transactionHistoryCollection.insertOne(transaction);
    }

    @Override
    public TransactionID getTransactionID(String transactionID) {
        Document query = new Document("transaction_id", transactionID);
        // Returns null when no record has this ID; if several records share it, only the first
        // found is returned.
        Document result = transactionHistoryCollection.find(query).first();

        if (result != null) {
            UUID receiverUUID = UUID.fromString(result.getString("receiver_uuid"));
            UUID senderUUID = UUID.fromString(result.getString("sender_uuid"));
            double amount = result.getDouble("amount");
            // valueOf throws IllegalArgumentException if the stored name matches no
            // TransactionType constant.
            TransactionType transactionType = TransactionType.valueOf(result.getString("transaction_type"));
            java.util.Date transactionTime = result.getDate("transaction_time");

            return new TransactionID(receiverUUID, senderUUID, amount, transactionType, transactionID, new Timestamp(transactionTime.getTime()));
        }

        return null;
    }

    @Override
    public List<TransactionID> getTransactionHistory(UUID playerId) {
        // Matches records where the player is receiver or sender, so a record with the player on
        // both sides comes back once; no sort is applied, so the order is whatever the server
        // returns.
        List<Document> documents = transactionHistoryCollection.find(new Document("$or", List.of(new Document("receiver_uuid", playerId.toString()), new Document("sender_uuid", playerId.toString())))).into(new ArrayList<>());
        List<TransactionID> transactions = new ArrayList<>();

        for (Document document : documents) {
            UUID receiverUUID = UUID.fromString(document.getString("receiver_uuid"));
            UUID senderUUID = UUID.fromString(document.getString("sender_uuid"));
            double amount = document.getDouble("amount");
            TransactionType transactionType = TransactionType.valueOf(document.getString("transaction_type"));
            String transactionID = document.getString("transaction_id");
            java.util.Date transactionTime = document.getDate("transaction_time");

            transactions.add(new TransactionID(receiverUUID, senderUUID, amount, transactionType, transactionID, new Timestamp(transactionTime.getTime())));
        }

        return transactions;
    }

    @Override
    public Map<UUID, Double> getAllBalances() {
        // Loads every balance document into memory before building the map.
        List<Document> documents = balanceCollection.find().into(new ArrayList<>());
        Map<UUID, Double> balances = new HashMap<>();

        for (Document document : documents) {
            UUID playerId = UUID.fromString(document.getString("UUID"));
            double balance = document.getDouble("balance");
            // A later document with the same UUID replaces an earlier one in the map.
            balances.put(playerId, balance);
        }

        return balances;
    }

    @Override
    public void setPayToggle(UUID playerId, boolean toggleReceive) {
        Document query = new Document("UUID", playerId.toString());
        Document update = new Document("$set", new Document("toggle_receive", toggleReceive));
        // Writes to the separate settings collection, upserting so that the first toggle creates
        // the player's document.
        playerSettingsCollection.updateOne(query, update, new UpdateOptions().upsert(true));
    }

    @Override
    public boolean getPayToggle(UUID playerId) {
        Document document = playerSettingsCollection.find(new Document("UUID", playerId.toString())).first();
        if (document != null) {
            // A missing document and a missing field both read as false.
            return document.getBoolean("toggle_receive", false);
        }
        return false;
    }

    @Override
    public void close() {
        // Null when init failed before the client was created.
        if (mongoClient != null) {
            mongoClient.close();
        }
    }
}
