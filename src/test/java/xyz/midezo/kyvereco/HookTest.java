/*
 * Calls the Vault economy service and PlaceholderAPI through console commands. It checks that
 * deposits and withdrawals reach the balance bal shows, that overdrawn or negative withdrawals
 * change nothing, and that an unknown placeholder stays as typed.
 */
package xyz.midezo.kyvereco;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J14 Vault, J15 PlaceholderAPI. */
class HookTest extends ServerTestBase {

    @BeforeEach
    void alice() throws Exception {
        start();
        join("Alice");
    }

    @Test
    void aDepositThroughTheEconomyServiceShowsInBalance() {
        run("vault deposit Alice 25", "[vault]");
        run("as Alice bal", "[Alice] Your balance: $125.00");
        run("vault has Alice 125", "[vault] true");
    }

    @Test
    void aWithdrawalLargerThanTheBalanceFailsAndChangesNothing() {
        run("vault withdraw Alice 100.01", "Insufficient funds");
        run("vault withdraw Alice -1", "negative");
        run("as Alice bal", "[Alice] Your balance: $100.00");
        run("vault withdraw Alice 40", "[vault]");
        run("vault balance Alice", "[vault] 60.0");
    }

    @Test
    void theBalancePlaceholderIsParsed() {
        run("papi Alice Money: %kyvereco_balance% %kyvereco_unknown%", "[papi] Money: 100.00 %kyvereco_unknown%");
    }
}
