// Stand-in for a Paper server, CraftServer and its parts, written for KyverEco's stand-in server.
package standin;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.*;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

// One server: plug-ins, a main thread ticking 20 times a second, players, commands, events and services.
// All it shows is printed to stdout and kept for output().
public final class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
  // Lamp keeps the map it finds here in a static field; a JVM runs one server at a time, so all share one.
  private static final SimpleCommandMap COMMANDS = new SimpleCommandMap();
  private final SimpleCommandMap commandMap = COMMANDS;
  private final File folder;
  private final List<String> output = new ArrayList<>();
  private final Logger logger = logger("Server");
  private final CommandSender console = new Console();
  private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
  private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
  private final Set<String> everyone = ConcurrentHashMap.newKeySet(); // permissions with `default: true`
  private final List<Handler> handlers = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, Service> services = new ConcurrentHashMap<>();
  public final Map<String, PlaceholderExpansion> placeholders = new ConcurrentHashMap<>(); // PlaceholderAPI's
  private final Map<String, String> known = new ConcurrentHashMap<>(); // players.yml: uuid -> name, of all who joined
  private final Set<String> playedBefore = ConcurrentHashMap.newKeySet(); // who joined before this session, or has left since
  private final List<Task> tasks = new ArrayList<>();
  private final BlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
  private final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(new Thread(r, "Async task")));
  private final Thread main = daemon(new Thread(this::loop, "Server thread"));
  private volatile long tick;
  private volatile boolean stopped;

  private record Handler(Class<?> type, Method method, Listener listener, Plugin plugin) {}
  private record Service(Object provider, Plugin plugin) {}
  private record Task(Plugin owner, Runnable run, long due, long period) implements BukkitTask {}

  record Inv(Component title, ItemStack[] items) implements Inventory {
    public int getSize() { return items.length; }
    public ItemStack getItem(int index) { return items[index]; }
    public void setItem(int index, ItemStack item) { items[index] = item; }
  }

  // Presents the host plug-ins Vault, PlaceholderAPI and, when plugins/Essentials exists, Essentials.
  public StandInServer(File serverFolder) {
    folder = serverFolder;
    Bukkit.setServer(this);
    commandMap.getKnownCommands().clear();
    try {
      File f = new File(folder, "players.yml");
      if (f.exists()) known.putAll(new Yaml().<Map<String, String>>load(Files.readString(f.toPath())));
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Cannot read players.yml", e);
    }
    playedBefore.addAll(known.keySet());
    for (String host : List.of("Vault", "PlaceholderAPI", "Essentials")) {
      File data = new File(folder, "plugins/" + host);
      if (!host.equals("Essentials") || data.isDirectory()) plugins.add(create(null, host, "1.0", data, null));
    }
    plugins.forEach(p -> JavaPluginLoader.setEnabled(p, true));
    main.start();
  }

  private static Thread daemon(Thread t) {
    t.setDaemon(true);
    return t;
  }

  private JavaPlugin create(Class<?> main, String name, String version, File data, ClassLoader loader) {
    try {
      return JavaPluginLoader.create(main, this, new PluginDescriptionFile(name, version), data, loader, logger(name));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  // Loads plug-in jars or class folders holding a plugin.yml, in the order given: onLoad for each, then onEnable.
  public void load(File... files) {
    onMain(() -> {
      List<JavaPlugin> loaded = new ArrayList<>();
      for (File f : files) {
        try {
          URLClassLoader loader = new URLClassLoader(new URL[] {f.toURI().toURL()}, getClass().getClassLoader());
          Map<String, Object> d = new Yaml().load(loader.findResource("plugin.yml").openStream());
          // Dependencies are only checked, not sorted: one must be a host plug-in or come earlier
          // in the list, where Paper orders plug-ins by depend itself.
          for (Object dep : d.get("depend") instanceof List<?> l ? l : List.of()) {
            if (getPlugin((String) dep) == null) throw new IllegalStateException("Missing dependency " + dep);
          }
          // Only a default of true is read, and plugin.yml commands are ignored; Paper also
          // honours op, not op and false, and registers those commands.
          if (d.get("permissions") instanceof Map<?, ?> perms) perms.forEach((node, p) -> {
            if (p instanceof Map<?, ?> m && Boolean.TRUE.equals(m.get("default"))) everyone.add((String) node);
          });
          String name = (String) d.get("name");
          JavaPlugin p = create(loader.loadClass((String) d.get("main")), name, String.valueOf(d.get("version")), new File(folder, "plugins/" + name), loader);
          plugins.add(p);
          p.onLoad();
          loaded.add(p);
        } catch (Throwable e) {
          logger.log(Level.SEVERE, "Cannot load " + f, e);
        }
      }
      for (JavaPlugin p : loaded) {
        try {
          JavaPluginLoader.setEnabled(p, true);
        } catch (Throwable e) {
          logger.log(Level.SEVERE, "Error occurred while enabling " + p.getName(), e);
          disablePlugin(p);
        }
      }
    });
  }

  // Runs one console line on the main thread and returns when it has been handled there.
  public void console(String line) {
    String l = line.stripLeading();
    if (l.strip().equals("stop")) stop();
    else if (!stopped && !l.isBlank()) onMain(() -> handle(l));
  }

  private void handle(String l) {
    String[] w = l.split(" ", 3);
    String rest = w.length > 2 ? w[2] : "";
    try {
      // Paper's console has no join, quit, as, tab, click, close, papi or vault words; here they
      // drive players and services.
      switch (w[0]) {
        case "join" -> join(w[1]);
        case "quit" -> {
          StandInPlayer p = player(w[1]);
          p.closeInventory();
          playedBefore.add(p.id.toString()); // Paper saves a leaving player's data
          // No PlayerQuitEvent is fired, where Paper fires one before the player leaves.
          players.remove(p);
        }
        case "op" -> player(w[1]).op = true;
        case "as" -> dispatch(player(w[1]), rest);
        case "tab" -> tab(player(w[1]), rest);
        case "click" -> {
          StandInPlayer p = player(w[1]);
          int slot = Integer.parseInt(rest.strip());
          if (p.open == null || slot >= p.open.getTopInventory().getSize()) throw new IllegalArgumentException("no slot " + slot + " open");
          fire(new InventoryClickEvent(p.open, slot));
        }
        case "close" -> player(w[1]).closeInventory();
        case "papi" -> print("[papi] ", PlaceholderAPI.setPlaceholders(getOfflinePlayer(w[1]), rest));
        case "vault" -> vault(w[1], rest.split(" "));
        default -> dispatch(console, l);
      }
    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
      logger.warning("Cannot run \"" + l + "\": " + e);
    }
  }

  private StandInPlayer player(String name) {
    Player p = getPlayerExact(name);
    if (p == null) throw new IllegalArgumentException(name + " is not online");
    return (StandInPlayer) p;
  }

  private void join(String name) {
    if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    known.put(id.toString(), name);
    try {
      Files.writeString(new File(folder, "players.yml").toPath(), new Yaml().dump(new HashMap<>(known)));
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Cannot save players.yml", e);
    }
    StandInPlayer p = new StandInPlayer(this, id, name);
    players.add(p);
    fire(new PlayerJoinEvent(p));
  }

  // The first word (a leading "/" optional) names the command in the command map.
  private void dispatch(CommandSender sender, String line) {
    String l = line.startsWith("/") ? line.substring(1) : line;
    // No PlayerCommandPreprocessEvent is fired, which Paper does before running a player's
    // command.
    if (sender instanceof Player) logger.info(sender.getName() + " issued server command: /" + l);
    String[] parts = (l + " ").split(" ");
    String label = parts[0].toLowerCase();
    Command c = commandMap.getKnownCommands().get(label);
    if (c == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
    else try {
      c.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "Unhandled exception executing command '" + l + "'", e);
      sender.sendMessage("An internal error occurred while attempting to perform this command");
    }
  }

  // Command names for a partial first word, else the command's completions (a trailing space: an empty last word).
  private void tab(CommandSender sender, String line) {
    String l = line.startsWith("/") ? line.substring(1) : line;
    int space = l.indexOf(' ');
    String label = (space < 0 ? l : l.substring(0, space)).toLowerCase();
    Map<String, Command> known = commandMap.getKnownCommands();
    List<String> result = space < 0 ? known.keySet().stream().filter(k -> k.startsWith(label) && (label.contains(":") || !k.contains(":"))).sorted().toList()
        : known.containsKey(label) ? known.get(label).tabComplete(sender, label, l.substring(space + 1).split(" ", -1)) : List.of();
    print("[" + sender.getName() + " tab] ", String.join(", ", result));
  }

  // Another plug-in calling the registered Economy service.
  private void vault(String action, String[] args) {
    Economy eco = load(Economy.class);
    OfflinePlayer p = getOfflinePlayer(args[0]);
    double amount = args.length > 1 ? Double.parseDouble(args[1]) : 0;
    EconomyResponse r = action.equals("deposit") ? eco.depositPlayer(p, amount) : action.equals("withdraw") ? eco.withdrawPlayer(p, amount) : null;
    print("[vault] ", action.equals("balance") ? "" + eco.getBalance(p) : action.equals("has") ? "" + eco.has(p, amount)
        : (r.transactionSuccess() ? "success" : "failure") + " amount=" + r.amount + " balance=" + r.balance
            + (r.errorMessage == null || r.errorMessage.isEmpty() ? "" : " error=" + r.errorMessage));
  }

  public List<String> output() {
    synchronized (output) {
      return new ArrayList<>(output);
    }
  }

  // As the console's stop: onDisable for each plug-in, then the threads end.
  public void stop() {
    if (stopped) return;
    onMain(() -> {
      for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
      stopped = true;
    });
    try {
      main.join();
      async.shutdown();
      async.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  void print(String prefix, String text) {
    synchronized (output) {
      for (String line : text.split("\n", -1)) {
        output.add(prefix + line);
        System.out.println(prefix + line);
      }
    }
  }

  static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }
  static String plain(String legacy) { return legacy.replaceAll("(?i)\u00a7[0-9a-fk-orx]", ""); }

  // Prints "[name] LEVEL: message" and the stack trace of a thrown exception.
  private Logger logger(String name) {
    Logger l = Logger.getAnonymousLogger();
    l.setUseParentHandlers(false);
    l.addHandler(new java.util.logging.Handler() {
      public void publish(LogRecord r) {
        StringWriter w = new StringWriter().append(new SimpleFormatter().formatMessage(r));
        if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(w.append('\n')));
        print("[" + name + "] " + r.getLevel() + ": ", w.toString().stripTrailing());
      }
      public void flush() {}
      public void close() {}
    });
    return l;
  }

  // The main thread: runs the jobs handed to it at once, and on each tick the tasks due.
  private void loop() {
    for (long next = System.nanoTime(); !stopped; ) {
      try {
        Runnable job = inbox.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS);
        if (job != null) {
          job.run();
          continue;
        }
      } catch (InterruptedException e) {
        return;
      }
      next += 50_000_000L;
      tick++;
      List<Task> due;
      synchronized (tasks) {
        due = tasks.stream().filter(t -> t.due() <= tick).toList();
        tasks.removeAll(due);
        due.stream().filter(t -> t.period() > 0).forEach(t -> tasks.add(new Task(t.owner(), t.run(), tick + t.period(), t.period())));
      }
      due.forEach(t -> safely(t.run()));
    }
  }

  private void safely(Runnable r) {
    try {
      r.run();
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "Exception in a task", e);
    }
  }

  private void onMain(Runnable r) {
    CompletableFuture<Void> done = new CompletableFuture<>();
    inbox.add(() -> {
      safely(r);
      done.complete(null);
    });
    done.join();
  }

  public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }
  public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, -1); }

  public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
    Task t = new Task(plugin, task, tick + Math.max(1, delay), period == 0 ? 1 : period);
    synchronized (tasks) {
      tasks.add(t);
    }
    return t;
  }

  public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
    async.execute(() -> safely(task));
    return new Task(plugin, task, tick, -1);
  }

  // Public and declared methods with @EventHandler and one Event parameter.
  public void registerEvents(Listener listener, Plugin plugin) {
    Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
    methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
    for (Method m : methods) {
      if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
        m.setAccessible(true);
        handlers.add(new Handler(m.getParameterTypes()[0], m, listener, plugin));
      }
    }
  }

  void fire(Event event) {
    for (Handler h : handlers) {
      try {
        if (h.type().isInstance(event)) h.method().invoke(h.listener(), event);
      } catch (ReflectiveOperationException e) {
        logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName(),
            e instanceof InvocationTargetException i ? i.getCause() : e);
      }
    }
  }

  public Plugin getPlugin(String name) { return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null); }
  public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }
  public boolean isPluginEnabled(String name) { return getPlugin(name) != null && getPlugin(name).isEnabled(); }

  // onDisable, then the plug-in's listeners, tasks and services are dropped.
  public void disablePlugin(Plugin p) {
    try {
      JavaPluginLoader.setEnabled((JavaPlugin) p, false);
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), e);
    }
    handlers.removeIf(h -> h.plugin() == p);
    synchronized (tasks) {
      tasks.removeIf(t -> t.owner() == p);
    }
    services.values().removeIf(s -> s.plugin() == p);
  }

  /**
   * The priority is ignored and a later provider replaces the earlier one; Bukkit keeps every
   * provider and load returns the one of highest priority.
   */
  public <T> void register(Class<T> type, T provider, Plugin plugin, ServicePriority priority) { services.put(type, new Service(provider, plugin)); }
  public <T> T load(Class<T> type) { return services.containsKey(type) ? type.cast(services.get(type).provider()) : null; }
  /**
   * A fixed string here, where Paper reports the build it is running.
   */
  public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }
  public Logger getLogger() { return logger; }
  public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(players); }
  public Player getPlayer(UUID id) { return players.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null); }
  public Player getPlayerExact(String name) { return players.stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null); }
  public PluginManager getPluginManager() { return this; }
  public BukkitScheduler getScheduler() { return this; }
  public ServicesManager getServicesManager() { return this; }

  // The online player, else the one of that name in players.yml, else one who never joined.
  public OfflinePlayer getOfflinePlayer(String name) {
    for (Map.Entry<String, String> e : known.entrySet()) if (e.getValue().equalsIgnoreCase(name)) return getOfflinePlayer(UUID.fromString(e.getKey()));
    return new Offline(this, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name);
  }

  public OfflinePlayer getOfflinePlayer(UUID id) {
    Player p = getPlayer(id);
    return p != null ? p : new Offline(this, id, known.get(id.toString()));
  }

  public Inventory createInventory(InventoryHolder owner, int size, Component title) {
    if (size % 9 != 0 || size < 9 || size > 54) throw new IllegalArgumentException("Size must be a multiple of 9 from 9 to 54");
    return new Inv(title, new ItemStack[size]);
  }

  boolean grantsEveryone(String node) { return everyone.contains(node); }

  static class Offline implements OfflinePlayer {
    final StandInServer server;
    final UUID id;
    final String name;

    Offline(StandInServer server, UUID id, String name) {
      this.server = server;
      this.id = id;
      this.name = name;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public boolean isOnline() { return getPlayer() != null; }
    public boolean hasPlayedBefore() { return server.playedBefore.contains(id.toString()); }
    public Player getPlayer() { return server.getPlayer(id); }
  }

  private final class Console implements ConsoleCommandSender {
    public void sendMessage(String message) { print("[console] ", plain(message)); }
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) { print("[console] ", plain(message)); }
    public String getName() { return "CONSOLE"; }
    public boolean hasPermission(String name) { return true; }
    public boolean hasPermission(Permission permission) { return true; }
  }
}
