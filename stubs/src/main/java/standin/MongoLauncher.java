// Stand-in for a MongoDB server (mongo-java-server's memory backend), for KyverEco's tests and README.
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoLauncher {
  public static void main(String[] args) throws InterruptedException {
    new MongoServer(new MemoryBackend()).bind("127.0.0.1", Integer.parseInt(args[0]));
    System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
    Thread.currentThread().join();
  }
}
