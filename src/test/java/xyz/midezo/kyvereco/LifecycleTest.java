/*
 * Checks start, stop and first join on the test server. Enabling writes every default file and the
 * SQLite database and registers all commands and aliases. Stopping writes an unsaved balance to
 * storage. A first join gets the configured starting balance, which survives a restart.
 */
package xyz.midezo.kyvereco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** J1 start and stop, J2 first join. */
class LifecycleTest extends ServerTestBase {

    @Test
    void enablingWritesTheDefaultFilesAndRegistersTheCommands() throws Exception {
        start();
        for (String name : List.of("config.yml", "database.yml", "messages.yml", "sounds.yml",
                "guis/baltopui.yml", "guis/historyui.yml", "guis/profileui.yml", "storage/storage.db")) {
            assertTrue(new File(dataFolder(), name).isFile(), name);
        }
        join("Alice");
        // Completion on an empty line lists every command label and alias in sorted order, so
        // adding or renaming one changes this string.
        assertEquals("[Alice tab] bal, balance, balancetop, baltop, eco, eco-profile, economy, history, ke, kyvereco, "
                + "pay, paytoggle, profile, togglepay, transactions", run("tab Alice ", "[Alice tab]"));
        run("economy help", "[console] Economy commands:");
    }

    @Test
    void stoppingTheServerWritesAPendingBalanceToStorage() throws Exception {
        start();
        join("Alice");
        run("eco set Alice 42", "[console] Set Alice's balance to $42.00.");
        // The database file is read directly after stop, so the 42 must already be written during
        // shutdown.
        server.stop();

        // The UUID is derived from the name the way offline-mode servers derive one, so the query
        // finds Alice's row without going through the plug-in.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        String url = "jdbc:sqlite:" + new File(dataFolder(), "storage/storage.db").getAbsolutePath();
        try (Connection connection = DriverManager.getConnection(url);
                PreparedStatement statement = connection.prepareStatement("SELECT balance FROM player_balance WHERE UUID = ?")) {
            statement.setString(1, alice.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                assertTrue(resultSet.next());
                assertEquals(42.0, resultSet.getDouble("balance"));
            }
        }
    }

    @Test
    void aFirstJoinGivesTheStartingBalanceAndReceivesPaymentsAndARejoinKeepsTheBalance() throws Exception {
        writeDataFile("config.yml", defaultFile("config.yml", "starting-balance: 100.0", "starting-balance: 250.0"));
        start();
        join("Alice", "Bob");
        run("as Alice bal", "[Alice] Your balance: $250.00");
        // Bob pays 5 of his own balance, so after the restart Alice should read 250 + 5 = 255.
        run("as Bob pay Alice 5", "[Alice] You received $5.00 from Bob.");

        restart();
        join("Alice");
        run("as Alice bal", "[Alice] Your balance: $255.00");
    }
}
