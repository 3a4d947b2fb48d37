/*
 * Checks balance lookups and payments between two joined players, with Alice set to 50 before each
 * test.
 */
package xyz.midezo.kyvereco;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J3 own balance, J4 another's balance, J5 pay, J6 pay toggle. */
class PaymentTest extends ServerTestBase {

    @BeforeEach
    void twoPlayers() throws Exception {
        start();
        join("Alice", "Bob");
        run("eco set Alice 50", "[console] Set Alice's balance to $50.00.");
    }

    @Test
    void ownBalance() {
        run("as Alice balance", "[Alice] Your balance: $50.00");
        // The bal alias also puts the balance on the action bar, and this check waits for that
        // line.
        run("as Alice bal", "[Alice actionbar] Balance: $50.00");
    }

    @Test
    void anotherPlayersBalanceForAPlayerAndTheConsole() {
        run("as Bob bal Alice", "[Bob] Alice's balance: $50.00");
        run("bal Alice", "[console] Alice's balance: $50.00");
    }

    @Test
    void anUnknownPlayerIsNotFound() {
        // An unknown name is reported the same way to the console and to a player.
        run("bal Nobody", "[console] Player Nobody was not found.");
        run("as Alice pay Nobody 5", "[Alice] Player Nobody was not found.");
    }

    @Test
    void payMovesTheAmountAndTellsBoth() {
        int mark = server.output().size();
        server.console("as Alice pay Bob 12.5");
        await(mark, "[Alice] You paid $12.50 to Bob.");
        await(mark, "[Bob] You received $12.50 from Alice.");
        // Bob has 100 + 12.5 = 112.50 and Alice has 50 − 12.5 = 37.50.
        run("as Bob bal", "[Bob] Your balance: $112.50");
        run("as Alice bal", "[Alice] Your balance: $37.50");
    }

    @Test
    void payRefusals() {
        // Refusals in order: paying oneself, more than the 50 held, below the $1.00 minimum, a
        // negative amount, and a payee with payments off; toggling back makes the same payment
        // succeed.
        run("as Alice pay Alice 5", "[Alice] You cannot pay yourself.");
        run("as Alice pay Bob 500", "[Alice] You do not have enough money.");
        run("as Alice pay Bob 0.5", "[Alice] The smallest payment is $1.00.");
        run("as Alice pay Bob -5", "[Alice] That is not a valid amount.");
        run("as Bob paytoggle", "[Bob] You are no longer receiving payments.");
        run("as Alice pay Bob 5", "[Alice] Bob is not receiving payments.");
        run("as Bob togglepay", "[Bob] You are now receiving payments.");
        run("as Alice pay Bob 5", "[Alice] You paid $5.00 to Bob.");
    }
}
