/*
 * Drives admin commands through the console of the test server and checks the text that players
 * and the console receive. It covers eco set, add, remove and reset, with their messages and the
 * history rows they leave, and that eco is for operators only. It also covers amount parsing in
 * plain and compact form, the help and version replies, and name completion that skips invisible
 * players.
 */
package xyz.midezo.kyvereco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J10 /eco, J11 /kyvereco, J16 name completion, and the amounts that commands read. */
class AdminCommandTest extends ServerTestBase {

    @BeforeEach
    void players() throws Exception {
        start();
        join("Alice", "Bob");
    }

    @Test
    void eachEcoChangeIsToldToTheTargetAndRecordedAsATransaction() {
        // The mark is taken before the command, so both the console reply and Alice's notice are
        // searched only in output printed after it.
        int mark = server.output().size();
        server.console("eco set Alice 40");
        await(mark, "[console] Set Alice's balance to $40.00.");
        await(mark, "[Alice] Your balance was set to $40.00 by Console.");
        run("eco add Alice 15", "[Alice] $15.00 was added to your balance by Console.");
        run("eco remove Alice 5", "[Alice] $5.00 was removed from your balance by Console.");
        run("eco reset Alice", "[Alice] Your balance was reset by Console.");
        // Before the reset the balance is 40 + 15 − 5 = 50; reset brings back $100.00, the
        // starting balance of the default config.
        run("as Alice bal", "[Alice] Your balance: $100.00");

        // Newest first: the reset took the 50 left, the set took 60 of the starting 100
        mark = server.output().size();
        server.console("as Alice history");
        await(mark, "Removed by an admin $50.00 | With: Console");
        await(mark, "Removed by an admin $5.00 | With: Console");
        await(mark, "Added by an admin $15.00 | With: Console");
        await(mark, "Removed by an admin $60.00 | With: Console");
    }

    @Test
    void ecoIsForOperatorsOnly() {
        // Without operator status Bob cannot reach eco at all, so the reply is the generic
        // unknown-command text rather than a permission message.
        run("as Bob eco set Bob 1000", "[Bob] Failed to find a suitable command");
        server.console("op Bob");
        run("as Bob eco add Bob 1", "[Bob] $1.00 was added to your balance by Bob.");
    }

    @Test
    void amountsAreReadAsTheyAreFormattedAndAnythingElseIsRefused() throws Exception {
        run("eco set Alice 1,250.5", "[console] Set Alice's balance to $1,250.50.");
        // Each is refused: a negative, non-numbers, exponent form, a comma not in thousands
        // position and a letter inside the number.
        for (String amount : new String[] { "-5", "NaN", "Infinity", "abc", "1e3", "1,25", "12k5" }) {
            run("eco add Alice " + amount, "[console] That is not a valid amount.");
        }
        run("bal Alice", "[console] Alice's balance: $1,250.50");

        // With compact on and a reload, amounts print with a suffix and are read with one in
        // either case: 2.5m + 2.50M = $5.00M.
        writeDataFile("config.yml", defaultFile("config.yml", "compact: false", "compact: true"));
        run("ke reload", "[console] KyverEco reloaded in");
        run("eco set Alice 2.5m", "[console] Set Alice's balance to $2.50M.");
        run("eco add Alice 2.50M", "[console] Added $2.50M to Alice's balance.");
        run("bal Alice", "[console] Alice's balance: $5.00M");
    }

    @Test
    void kyverecoHelpAndVersion() {
        run("ke", "[console] KyverEco commands:");
        run("kyvereco help", "[console] KyverEco commands:");
        run("ke version", "[console] KyverEco version 1.0.0");
    }

    @Test
    void nameCompletionLeavesOutInvisiblePlayers() {
        assertEquals("[Alice tab] Alice, Bob", run("tab Alice pay ", "[Alice tab]"));
        server.getPlayerExact("Bob").setInvisible(true);
        assertEquals("[Alice tab] Alice", run("tab Alice pay ", "[Alice tab]"));
    }
}
