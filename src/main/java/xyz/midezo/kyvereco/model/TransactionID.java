/*
 * One immutable transaction row: both parties, amount, type, string id and timestamp. HistoryGUI
 * decides ownership by type, the sender for SENT and the receiver otherwise, shows the other
 * party, and sorts rows by timestamp, newest first.
 */
package xyz.midezo.kyvereco.model;

import java.sql.Timestamp;
import java.util.UUID;

public class TransactionID {

    private final UUID receiver;
    private final UUID sender;
    private final double amount;
    private final TransactionType transactionType;
    /**
     * Shown as the {id} placeholder in history entries.
     */
    private final String transactionID;
    private final Timestamp timestamp;

    public TransactionID(UUID receiver, UUID sender, double amount, TransactionType transactionType,
            String transactionID, Timestamp timestamp) {
        this.receiver = receiver;
        this.sender = sender;
        this.amount = amount;
        this.transactionType = transactionType;
        this.transactionID = transactionID;
        this.timestamp = timestamp;
    }

    public UUID getReceiver() {
        return this.receiver;
    }

    public UUID getSender() {
        return this.sender;
    }

    public double getAmount() {
        return this.amount;
    }

    public TransactionType getTransactionType() {
        return this.transactionType;
    }

    public String getTransactionID() {
        return this.transactionID;
    }

    public Timestamp getTimestamp() {
        return this.timestamp;
    }
}
