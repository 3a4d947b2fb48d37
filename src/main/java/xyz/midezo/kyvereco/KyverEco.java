/*
 * Main plugin class that wires the economy plugin together. onLoad detects Folia before onEnable
 * runs, and the result is handed to the TaskScheduler. onEnable writes the default resource files,
 * builds the scheduler, economy manager and GUIs, and then builds the command objects, which read
 * those parts back through getInstance() and the getters. It then hooks PlaceholderAPI and Vault,
 * and registers commands and the join listener only if the plugin is still enabled. A missing
 * Vault disables the plugin partway through. onDisable closes the economy manager.
 */
package xyz.midezo.kyvereco;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.midezo.kyvereco.command.BalTopCommand;
import xyz.midezo.kyvereco.command.BalanceCommand;
import xyz.midezo.kyvereco.command.EconomyCommand;
import xyz.midezo.kyvereco.command.HistoryCommand;
import xyz.midezo.kyvereco.command.KyverEcoCommand;
import xyz.midezo.kyvereco.command.PayCommand;
import xyz.midezo.kyvereco.command.PayToggleCommand;
import xyz.midezo.kyvereco.command.ProfileCommand;
import xyz.midezo.kyvereco.economy.EconomyManager;
import xyz.midezo.kyvereco.event.JoinListener;
import xyz.midezo.kyvereco.gui.BaltopGUI;
import xyz.midezo.kyvereco.gui.HistoryGUI;
import xyz.midezo.kyvereco.gui.ProfileGUI;
import xyz.midezo.kyvereco.integration.PAPI;
import xyz.midezo.kyvereco.integration.Vault;
import xyz.midezo.kyvereco.migration.MigrationManager;
import xyz.midezo.kyvereco.model.PlayerName;
import xyz.midezo.kyvereco.model.PlayerNameParameterType;
import xyz.midezo.kyvereco.util.MessageManager;
import xyz.midezo.kyvereco.util.NumberFormatting;
import xyz.midezo.kyvereco.util.PlayerUtils;
import xyz.midezo.kyvereco.util.SoundManager;
import xyz.midezo.kyvereco.util.TaskScheduler;
import xyz.midezo.libs.lamp.commands.Lamp;
import xyz.midezo.libs.lamp.commands.bukkit.BukkitLamp;
import xyz.midezo.libs.lamp.commands.bukkit.actor.BukkitCommandActor;

public final class KyverEco extends JavaPlugin {

	/**
	 * Shared with the GUIs, hooks, commands and join listener; it is the only component closed in
	 * onDisable.
	 */
	private EconomyManager economyManager;
	private MessageManager messageManager;
	private TaskScheduler taskScheduler;
	private MigrationManager migrationManager;
	private SoundManager soundManager;

	private BalanceCommand balanceCommand;
	private EconomyCommand economyCommand;
	private PayCommand payCommand;
	private HistoryCommand historyCommand;
	private BalTopCommand balTopCommand;
	private ProfileCommand profileCommand;
	private KyverEcoCommand kyverEcoCommand;
	private PayToggleCommand payToggleCommand;

	private HistoryGUI historyGUI;
	private BaltopGUI baltopGUI;
	private ProfileGUI profileGUI;

	private File historyUIFile;
	private File baltopUIFile;
	private File profileUIFile;
	/**
	 * Set in onLoad, which Bukkit calls before onEnable, so the value is ready when the
	 * TaskScheduler is built.
	 */
	private boolean isFolia;

	@Override
	public void onLoad() {
		try {
			// Folia is detected by the presence of its regionized server class
			Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
			isFolia = true;
			getLogger().info("Folia environment detected.");
		} catch (ClassNotFoundException e) {
			isFolia = false;
			getLogger().info("Non-Folia (Paper/Spigot) environment detected.");
		}
	}

	@Override
	public void onEnable() {
		// Runs first so that config.yml, messages.yml and the GUI and sound files exist on disk
		// before any manager or GUI reads them.
		generateFiles();
		taskScheduler = new TaskScheduler(this, isFolia);
		PlayerUtils.init(this);

		economyManager = new EconomyManager(this);
		soundManager = new SoundManager();

		NumberFormatting.loadConfig(this);

		// Order matters: GUIs need economyManager, and the command objects built in
		// registerClasses read the GUIs and managers from this instance when they are constructed.
		registerGUIs();
		registerClasses();
		registerHooks();
		// registerHooks disables the plugin when Vault is absent; stopping here means no commands
		// or listeners are registered.
		if (!isEnabled()) {
			return;
		}
		registerCommands();
		registerEvents();
	}

	@Override
	public void onDisable() {
		// Null when onEnable stopped before the economy manager was created.
		if (economyManager != null) {
			economyManager.close();
		}
	}

	/**
	 * Copies each bundled default only when the file is missing, so edited files are kept;
	 * saveResource with false never overwrites.
	 */
	public void generateFiles() {
		if (!getDataFolder().exists())
			getDataFolder().mkdirs();

		if (!new File(getDataFolder(), "database.yml").exists()) {
			saveResource("database.yml", false);
		}

		if (!new File(getDataFolder(), "messages.yml").exists()) {
			saveResource("messages.yml", false);
		}

		// GUIs
		if (!new File(getDataFolder(), "guis/historyui.yml").exists()) {
			saveResource("guis/historyui.yml", false);
		}
		if (!new File(getDataFolder(), "guis/baltopui.yml").exists()) {
			saveResource("guis/baltopui.yml", false);
		}
		if (!new File(getDataFolder(), "guis/profileui.yml").exists()) {
			saveResource("guis/profileui.yml", false);
		}
		if (!new File(getDataFolder(), "sounds.yml").exists()) {
			saveResource("sounds.yml", false);
		}

		// Assigned unconditionally, so the null checks in registerGUIs pass whenever this method
		// has run.
		historyUIFile = new File(getDataFolder(), "guis/historyui.yml");
		baltopUIFile = new File(getDataFolder(), "guis/baltopui.yml");
		profileUIFile = new File(getDataFolder(), "guis/profileui.yml");

		// saveDefaultConfig writes config.yml only if absent, and reloadConfig rereads it from
		// disk.
		saveDefaultConfig();
		reloadConfig();

		reloadFile(historyUIFile);
		reloadFile(baltopUIFile);
		reloadFile(profileUIFile);
	}

	/**
	 * Parses the YAML file and logs the full stack trace to the server log if loading throws; the
	 * parsed configuration is not stored here.
	 */
	private void reloadFile(File file) {
		try {
			YamlConfiguration.loadConfiguration(file);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			getLogger().severe("Error reloading " + file.getName() + ":\n" + sw);
		}
	}

	private void registerGUIs() {
		if (historyUIFile != null) {
			this.historyGUI = new HistoryGUI(this, this.economyManager, historyUIFile);
		}
		if (profileUIFile != null) {
			this.profileGUI = new ProfileGUI(this, this.economyManager, profileUIFile);
		}
		// BaltopGUI takes the ProfileGUI as a dependency, so it is built only after, and only if,
		// the profile GUI exists.
		if (baltopUIFile != null && this.profileGUI != null) {
			this.baltopGUI = new BaltopGUI(this, this.economyManager, baltopUIFile, this.profileGUI);
		}
	}

	private void registerClasses() {
		// The command constructors pull managers and GUIs from the plugin instance, so this must
		// run after the fields above are set.
		this.messageManager = new MessageManager(this);
		this.migrationManager = new MigrationManager(this);

		balanceCommand = new BalanceCommand();
		economyCommand = new EconomyCommand();
		payCommand = new PayCommand();
		historyCommand = new HistoryCommand();
		balTopCommand = new BalTopCommand();
		profileCommand = new ProfileCommand();
		kyverEcoCommand = new KyverEcoCommand();
		payToggleCommand = new PayToggleCommand();
	}

	private void registerHooks() {
		// The placeholder expansion is registered only when PlaceholderAPI is already enabled.
		if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
			new PAPI(economyManager).register();
			getLogger().info("PlaceholderAPI successfully hooked!");
		}

		if (getServer().getPluginManager().isPluginEnabled("Vault")) {
			Vault vault = new Vault(this, economyManager);
			// Registers this economy as Vault's Economy service at Normal priority, so other
			// plugins that look up the Vault economy get this implementation.
			getServer().getServicesManager().register(
				net.milkbowl.vault.economy.Economy.class,
				vault,
				this,
				org.bukkit.plugin.ServicePriority.Normal
			);
			getLogger().info("Vault successfully hooked!");
		} else {
			getLogger().severe("Vault not found! Please install Vault to use this plugin.");
			// Disabling here makes isEnabled() false, which onEnable checks before it registers
			// commands.
			getServer().getPluginManager().disablePlugin(this);
		}
	}

	public void registerCommands() {
		// Both suggestion providers list online players who are neither invisible nor carrying
		// "vanished" metadata; PlayerName arguments are parsed by PlayerNameParameterType.
		Lamp<BukkitCommandActor> lamp = BukkitLamp.builder(this)
			.suggestionProviders(providers -> {
				providers.addProvider(OfflinePlayer.class,
					context -> Bukkit.getOnlinePlayers().stream()
						.filter(player -> !player.isInvisible() && !player.hasMetadata("vanished"))
						.map(Player::getName)
						.toList());
				providers.addProvider(PlayerName.class,
					context -> Bukkit.getOnlinePlayers().stream()
						.filter(player -> !player.isInvisible() && !player.hasMetadata("vanished"))
						.map(Player::getName)
						.toList());
			})
			.parameterTypes(builder -> {
				builder.addParameterType(PlayerName.class, new PlayerNameParameterType());
			})
			.build();

		lamp.register(balanceCommand, economyCommand,
			payCommand, historyCommand,
			balTopCommand, profileCommand,
			kyverEcoCommand, payToggleCommand);
	}

	/**
	 * Binds a command declared in plugin.yml to one executor for both execution and tab
	 * completion; it does nothing if getCommand finds no such command.
	 */
	private void registerCommand(String name, org.bukkit.command.TabExecutor executor) {
		PluginCommand command = getCommand(name);
		if (command != null) {
			command.setExecutor(executor);
			command.setTabCompleter(executor);
		}
	}

	private void registerEvents() {
		registerListener(new JoinListener(this, economyManager));
	}

	private void registerListener(org.bukkit.event.Listener listener) {
		getServer().getPluginManager().registerEvents(listener, this);
	}

	/**
	 * Returns the loaded plugin through JavaPlugin.getPlugin; command classes call this while they
	 * are constructed, during onEnable.
	 */
	public static KyverEco getInstance() {
		return getPlugin(KyverEco.class);
	}

	/**
	 * Null if the GUI was not created in registerGUIs.
	 */
	public HistoryGUI getHistoryGUI() {
		return this.historyGUI;
	}

	public ProfileGUI getProfileGUI() {
		return this.profileGUI;
	}

	/**
	 * Null when the profile GUI was not created, because the baltop GUI depends on it.
	 */
	public BaltopGUI getBaltopGUI() {
		return this.baltopGUI;
	}

	public TaskScheduler getTaskScheduler() {
		return this.taskScheduler;
	}

	public EconomyManager getEconomyManager() {
		return this.economyManager;
	}

	public MessageManager getMessageManager() {
		return this.messageManager;
	}

	public MigrationManager getMigrationManager() {
		return this.migrationManager;
	}

	public SoundManager getSoundManager() {
		return this.soundManager;
	}

	public boolean isFolia() {
		return this.isFolia;
	}
}
