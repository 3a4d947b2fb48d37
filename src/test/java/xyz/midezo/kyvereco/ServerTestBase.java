package xyz.midezo.kyvereco;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in a fresh server folder with the plug-in loaded as the server loads it,
 * and reads what the players and the console receive.
 */
abstract class ServerTestBase {

    /**
     * A fresh folder per test, so no data or configuration carries over between tests.
     */
    @TempDir
    File folder;

    StandInServer server;

    File dataFolder() {
        return new File(folder, "plugins/KyverEco");
    }

    /** Writes a file of the plug-in's data folder before the start, so that the default is not saved. */
    void writeDataFile(String name, String text) throws IOException {
        File file = new File(dataFolder(), name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** The default file from the plug-in's resources, with one text replaced. */
    static String defaultFile(String name, String text, String replacement) throws IOException {
        // Reads the built resources, so they must be built first; if the text is not found the
        // default comes back unchanged.
        return Files.readString(new File("target/classes", name).toPath()).replace(text, replacement);
    }

    void start() {
        server = new StandInServer(folder);
        // Loads the built plug-in classes the way the server loads a plug-in.
        server.load(new File("target/classes"));
    }

    void restart() {
        // Same folder, so storage and configuration survive the restart.
        server.stop();
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Players join; a first join's account is created on the next tick. */
    void join(String... names) throws InterruptedException {
        for (String name : names) {
            server.console("join " + name);
        }
        // A fixed pause for the next-tick account creation; checks right after a join rely on it.
        Thread.sleep(200);
    }

    /** Runs a console line and waits for a printed line that contains the expected text. */
    String run(String line, String expected) {
        // Marked before the line runs, so only output from this line on is searched.
        int mark = server.output().size();
        server.console(line);
        return await(mark, expected);
    }

    String await(int mark, String expected) {
        // Polls every 20 ms for up to 10 seconds, as tasks may print later; the first matching
        // line wins.
        long deadline = System.currentTimeMillis() + 10_000;
        List<String> output;
        do {
            output = server.output();
            for (String printed : output.subList(mark, output.size())) {
                if (printed.contains(expected)) {
                    return printed;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < deadline);
        // fail always throws; the return only satisfies the compiler.
        return fail("Nothing printed contains \"" + expected + "\"; printed: " + output.subList(mark, output.size()));
    }
}
