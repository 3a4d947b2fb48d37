/*
 * Defines the storage contract each backend implements: per-player balances keyed by UUID, a
 * transaction log looked up by string ID or by player, and a per-player receive toggle. Callers
 * reach an implementation through DatabaseManager, and close releases its connections.
 */
package xyz.midezo.kyvereco.data;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import xyz.midezo.kyvereco.model.PlayerBalance;
import xyz.midezo.kyvereco.model.TransactionID;
import xyz.midezo.kyvereco.model.TransactionType;

public interface DataMethods {


    PlayerBalance getBalance(UUID playerId);

    void setBalance(UUID playerId, double amount);

    void addBalance(UUID playerId, double amount);

    void subtractBalance(UUID playerId, double amount);

    void createTransactionID(UUID senderId, UUID receiverId, double amount, TransactionType transactionType, String transactionID);

    TransactionID getTransactionID(String transactionID);

    List<TransactionID> getTransactionHistory(UUID playerId);

    Map<UUID, Double> getAllBalances();

    void setPayToggle(UUID playerId, boolean toggleReceive);

    boolean getPayToggle(UUID playerId);

    void close();
}
