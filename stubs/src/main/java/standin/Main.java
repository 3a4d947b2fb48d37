// Stand-in for a Paper server's console start, written for KyverEco's stand-in server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// java -jar standin-server-1.0.0-all.jar <plug-in jars...>, run in the server folder; reads console lines from stdin.
public final class Main {
  public static void main(String[] args) throws IOException {
    StandInServer server = new StandInServer(new File("."));
    server.load(Arrays.stream(args).map(File::new).toArray(File[]::new));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) server.console(line);
    server.stop();
    System.exit(0);
  }
}
