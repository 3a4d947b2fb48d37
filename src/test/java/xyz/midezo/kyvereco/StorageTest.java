package xyz.midezo.kyvereco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import xyz.midezo.kyvereco.data.DataMethods;
import xyz.midezo.kyvereco.data.DatabaseManager;
import xyz.midezo.kyvereco.model.TransactionID;
import xyz.midezo.kyvereco.model.TransactionType;

/** J13: the storage database.yml selects, as the plug-in opens it, on each of the three types. */
class StorageTest extends ServerTestBase {

    private void startWith(String type, String settings) throws Exception {
        // Replaces the whole database.yml before the start, so only the type and settings given
        // here are present.
        writeDataFile("database.yml", "Database:\n  Database-Type: " + type + "\n" + settings);
        start();
    }

    @Test
    void sqlite() throws Exception {
        startWith("sqlite", "");
        contract(DatabaseManager.getEconomyMethods());
    }

    @Test
    void mysql() throws Exception {
        boolean required = System.getenv("KYVERECO_MYSQL_REQUIRED") != null;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 3306), 1000);
        } catch (Exception e) {
            // When required is false this aborts the test as skipped; otherwise it passes and the
            // connect error is rethrown as a failure.
            Assumptions.assumeTrue(required, "No MariaDB on 127.0.0.1:3306");
            throw e;
        }
        startWith("mysql", "  MySQL:\n    host: 127.0.0.1\n    port: 3306\n    database: kyvereco\n"
                + "    user: kyvereco\n    password: kyvereco\n    max-pool: 2\n    use-ssl: false\n");
        contract(DatabaseManager.getEconomyMethods());
    }

    @Test
    void mongodb() throws Exception {
        MongoServer mongo = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port, which is read back for the URI.
        mongo.bind("127.0.0.1", 0);
        InetSocketAddress address = mongo.getLocalAddress();
        try {
            startWith("mongodb", "  MongoDB:\n    uri: mongodb://127.0.0.1:" + address.getPort() + "\n    database: kyvereco\n");
            contract(DatabaseManager.getEconomyMethods());
        } finally {
            // The plug-in is stopped before the in-memory server shuts down.
            server.stop();
            mongo.shutdownNow();
        }
    }

    private void contract(DataMethods storage) {
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        // Ten characters of a random UUID give a transaction id unique to this run.
        String id = UUID.randomUUID().toString().substring(0, 10);

        // A UUID with no stored row reads as 0.0.
        assertEquals(0.0, storage.getBalance(alice).getBalance());
        storage.setBalance(alice, 10);
        storage.addBalance(alice, 5.5);
        storage.subtractBalance(alice, 3);
        // 10 + 5.5 − 3 = 12.5.
        assertEquals(12.5, storage.getBalance(alice).getBalance());
        storage.setBalance(bob, 1);
        assertEquals(12.5, storage.getAllBalances().get(alice));
        assertEquals(1.0, storage.getAllBalances().get(bob));

        storage.createTransactionID(alice, bob, 4, TransactionType.SENT, id);
        TransactionID transaction = storage.getTransactionID(id);
        assertEquals(bob, transaction.getReceiver());
        assertEquals(alice, transaction.getSender());
        assertEquals(4.0, transaction.getAmount());
        assertEquals(TransactionType.SENT, transaction.getTransactionType());
        // Since both accounts are fresh, this transaction is the only entry in each side's
        // history.
        assertEquals(List.of(id), storage.getTransactionHistory(alice).stream().map(TransactionID::getTransactionID).toList());
        assertEquals(List.of(id), storage.getTransactionHistory(bob).stream().map(TransactionID::getTransactionID).toList());

        // The toggle reads false until it is set.
        assertFalse(storage.getPayToggle(alice));
        storage.setPayToggle(alice, true);
        assertTrue(storage.getPayToggle(alice));
        storage.setPayToggle(alice, false);
        assertFalse(storage.getPayToggle(alice));
    }
}
