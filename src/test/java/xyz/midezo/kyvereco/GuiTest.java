/*
 * Opens the balance top, profile and history inventories for joined players. It checks their
 * titles, the contents of given slots and what clicks on given slots do. The setup shrinks a
 * balance top page to two slots and gives three players distinct balances. That way ranking and
 * paging can be read from fixed slots.
 */
package xyz.midezo.kyvereco;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J7 balance top, J8 profile, J9 history. */
class GuiTest extends ServerTestBase {

    @BeforeEach
    void threePlayers() throws Exception {
        // Two entries a page, so that three players make two pages
        writeDataFile("guis/baltopui.yml", defaultFile("guis/baltopui.yml", "slot-range: \"0-44\"", "slot-range: \"0-1\""));
        start();
        join("Alice", "Bob", "Carol");
        // Balances of 200, 50 and 300 rank Carol first, Alice second and Bob third, across two
        // pages of two.
        run("eco set Alice 200", "[console] Set Alice's balance to $200.00.");
        run("eco set Bob 50", "[console] Set Bob's balance to $50.00.");
        run("eco set Carol 300", "[console] Set Carol's balance to $300.00.");
    }

    @Test
    void balanceTopListsTheRichestFirstAndPages() {
        int mark = server.output().size();
        server.console("as Alice baltop");
        await(mark, "[Alice inventory] Balance Top (1/2)");
        await(mark, "[Alice slot 0] PLAYER_HEAD | #1 Carol | Balance: $300.00");
        await(mark, "[Alice slot 1] PLAYER_HEAD | #2 Alice | Balance: $200.00");

        mark = server.output().size();
        // Slot 53 goes to the next page, slot 45 back to the previous one, and slot 49 closes the
        // inventory, as the checks after each click show.
        server.console("click Alice 53");
        await(mark, "[Alice inventory] Balance Top (2/2)");
        await(mark, "[Alice slot 0] PLAYER_HEAD | #3 Bob | Balance: $50.00");

        run("click Alice 45", "[Alice inventory] Balance Top (1/2)");
        run("click Alice 49", "[Alice inventory closed]");
        // A page argument that is not a number is refused with a message instead of opening a
        // page.
        run("as Alice balancetop two", "[Alice] That is not a valid page.");
    }

    @Test
    void clickingAnEntryOpensThatPlayersProfile() {
        // Page 2 holds only Bob, at rank 3 in slot 0, which the next click relies on.
        run("as Bob baltop 2", "[Bob slot 0] PLAYER_HEAD | #3 Bob");
        int mark = server.output().size();
        // Clicking a head opens the profile of the player it shows.
        server.console("click Bob 0");
        await(mark, "[Bob inventory] Profile of Bob");
        await(mark, "[Bob slot 13] PLAYER_HEAD | Bob | Balance: $50.00 | Receives payments: Yes");
    }

    @Test
    void profileShowsTheBalance() {
        run("as Alice profile", "[Alice slot 13] PLAYER_HEAD | Alice | Balance: $200.00 | Receives payments: Yes");
        run("as Bob paytoggle", "[Bob] You are no longer receiving payments.");
        run("as Alice eco-profile Bob", "[Alice slot 13] PLAYER_HEAD | Bob | Balance: $50.00 | Receives payments: No");
        // Slot 22 of the profile closes the inventory.
        run("click Alice 22", "[Alice inventory closed]");
    }

    @Test
    void afterAPaymentThePayerSeesItSentAndThePayeeReceived() {
        run("as Alice pay Bob 7", "[Alice] You paid $7.00 to Bob.");
        run("as Alice history", "[Alice slot 0] PAPER | Sent $7.00 | With: Bob");
        run("as Bob transactions", "[Bob slot 0] PAPER | Received $7.00 | With: Alice");

        // Without the permission Lamp takes the command that Carol may use: her own history
        run("as Carol history Bob", "[Carol inventory] History of Carol");
        server.console("op Carol");
        // As an operator, Carol gets Bob's history from the same line, where the payment shows as
        // received from Alice.
        run("as Carol history Bob", "[Carol slot 0] PAPER | Received $7.00 | With: Alice");
    }
}
