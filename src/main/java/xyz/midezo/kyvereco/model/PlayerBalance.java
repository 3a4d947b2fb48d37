/*
 * Immutable pair of a player id and balance; only the balance is readable.
 */
package xyz.midezo.kyvereco.model;

import java.util.UUID;

public class PlayerBalance {

    private final UUID playerId;
    private final double balance;

    public PlayerBalance(UUID playerId, double balance) {
        this.playerId = playerId;
        this.balance = balance;
    }

    public double getBalance() {
        return this.balance;
    }
}
