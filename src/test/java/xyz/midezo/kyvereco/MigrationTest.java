/*
 * Writes EssentialsX-style user files into the server folder, then runs the migrate command with
 * its optional dry-run and force flags. Dave has never joined, while Eve joins before the run and
 * so already holds an account with the default 100.
 */
package xyz.midezo.kyvereco;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** J12 EssentialsX migration. */
class MigrationTest extends ServerTestBase {

    private void essentialsUser(String name, String money) throws Exception {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        File file = new File(folder, "plugins/Essentials/userdata/" + uuid + ".yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "last-account-name: " + name + "\nmoney: '" + money + "'\n");
    }

    @Test
    void aDryRunCountsAndARunImportsKeepingExistingBalancesUnlessForced() throws Exception {
        essentialsUser("Dave", "150.5");
        essentialsUser("Eve", "20");
        start();
        join("Eve");

        // Dry run: Eve already has an account, so only Dave counts; adding force counts both, and
        // nothing is written, as Dave's 0.0 shows.
        run("ke migrate essentialsx true", "[console] Migration finished: 1 balances.");
        run("vault balance Dave", "[vault] 0.0");
        run("ke migrate essentialsx true true", "[console] Migration finished: 2 balances.");

        // A real run without force imports Dave's 150.5 and leaves Eve's existing 100.0.
        run("ke migrate essentialsx", "[console] Migration finished: 1 balances.");
        run("vault balance Dave", "[vault] 150.5");
        run("vault balance Eve", "[vault] 100.0");

        // With force, Eve's 100.0 is overwritten by her imported 20.
        run("ke migrate essentialsx false true", "[console] Migration finished: 2 balances.");
        run("vault balance Eve", "[vault] 20.0");
    }

    @Test
    void withoutEssentialsOrFromAnUnknownSourceNothingIsMigrated() {
        start();
        run("ke migrate essentialsx", "[console] essentialsx is not installed.");
        run("ke migrate cmi", "[console] Cannot migrate from cmi");
    }
}
