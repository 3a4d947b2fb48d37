/*
 * Provides the /kyvereco (alias /ke) admin commands: help, version, reload of configuration and
 * dependent components, and migration of balances from EssentialsX. Every subcommand needs
 * kyvereco.admin and answers through MessageManager message keys. Reload runs its whole sequence
 * inside one taskScheduler.runTask task and reports the elapsed milliseconds. Migrate hands the
 * work to MigrationManager and reports the count its future completes with.
 */
package xyz.midezo.kyvereco.command;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.migration.MigrationManager;
import xyz.midezo.kyvereco.model.EconomyType;
import xyz.midezo.kyvereco.util.MessageManager;
import xyz.midezo.kyvereco.util.NumberFormatting;
import xyz.midezo.kyvereco.util.TaskScheduler;
import xyz.midezo.libs.lamp.commands.annotation.Command;
import xyz.midezo.libs.lamp.commands.annotation.Description;
import xyz.midezo.libs.lamp.commands.annotation.Named;
import xyz.midezo.libs.lamp.commands.annotation.Optional;
import xyz.midezo.libs.lamp.commands.annotation.Subcommand;
import xyz.midezo.libs.lamp.commands.bukkit.actor.BukkitCommandActor;
import xyz.midezo.libs.lamp.commands.bukkit.annotation.CommandPermission;

@Command({"kyvereco", "ke"})
public class KyverEcoCommand {

    private final KyverEco kyverEco;
    private final MessageManager messageManager;
    private final TaskScheduler taskScheduler;
    private final MigrationManager migrationManager;

    public KyverEcoCommand() {
        this.kyverEco = KyverEco.getInstance();
        this.messageManager = kyverEco.getMessageManager();
        this.taskScheduler = kyverEco.getTaskScheduler();
        this.migrationManager = kyverEco.getMigrationManager();
    }

    @Description("KyverEco admin commands")
    @CommandPermission("kyvereco.admin")
    public void kyvereco(BukkitCommandActor sender) {
        help(sender);
    }

    @Subcommand("help")
    @Description("Show KyverEco help")
    @CommandPermission("kyvereco.admin")
    public void help(BukkitCommandActor sender) {
        CommandSender cs = sender.sender();
        messageManager.sendMessage(cs, "kyvereco.HELP", new HashMap<>());
    }

    @Subcommand("version")
    @Description("Show KyverEco version")
    @CommandPermission("kyvereco.admin")
    public void version(BukkitCommandActor sender) {
        CommandSender cs = sender.sender();
        Map<String, String> placeholders = new HashMap<>();
        // The version comes from the plugin description.
        placeholders.put("version", kyverEco.getDescription().getVersion());
        messageManager.sendMessage(cs, "kyvereco.VERSION", placeholders);
    }

    @Subcommand("reload")
    @Description("Reload KyverEco configuration")
    @CommandPermission("kyvereco.admin")
    public void reload(BukkitCommandActor sender) {
        CommandSender cs = sender.sender();

        try {
            // The whole reload runs as one scheduled task, so the success or failure message
            // arrives after this command method has returned.
            taskScheduler.runTask(() -> {
            try {
                long startTime = System.currentTimeMillis();
                // Configuration is reloaded and files are generated before any component reloads,
                // so each later step runs with the fresh configuration already in place.
                kyverEco.reloadConfig();

                kyverEco.generateFiles();

                kyverEco.getHistoryGUI().reload();
                kyverEco.getProfileGUI().reload();
                kyverEco.getBaltopGUI().reload();

                if (messageManager != null) {
                    messageManager.reload();
                }
                if (kyverEco.getSoundManager() != null) {
                    kyverEco.getSoundManager().reload();
                }

                NumberFormatting.loadConfig(kyverEco);

                // Reloaded through a static method of PayCommand, not through an instance.
                PayCommand.reloadConfig();

                long endTime = System.currentTimeMillis();
                // Wall-clock time of the steps above in milliseconds; a start of 1000 and an end
                // of 1042 give a time of 42.
                long duration = endTime - startTime;

                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("time", String.valueOf(duration));
                messageManager.sendMessage(cs, "kyvereco.RELOAD", placeholders);

            } catch (Exception e) {
                    // For a failure inside the task, the sender gets RELOAD_FAIL and the full
                    // stack trace goes to the plugin logger at SEVERE level.
                    messageManager.sendMessage(cs, "kyvereco.RELOAD_FAIL", new HashMap<>());
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                    kyverEco.getLogger().severe("Error reloading:\n" + sw);
                }
            });
        } catch (Exception e) {
            // Catches only exceptions thrown while scheduling the task; errors during the reload
            // itself are handled by the inner catch.
            messageManager.sendMessage(cs, "kyvereco.RELOAD_FAIL", new HashMap<>());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            kyverEco.getLogger().severe("Error reloading:\n" + sw);
        }
    }

    @Subcommand("migrate")
    @Description("Migrate balances from another plugin")
    @CommandPermission("kyvereco.admin")
    public void migrate(BukkitCommandActor sender,
            @Named("source") String source,
            @Optional @Named("dryRun") Boolean dryRun,
            @Optional @Named("force") Boolean force) {

        CommandSender cs = sender.sender();
        // Optional flags arrive as null when omitted, and both null and false become false.
        boolean dryRunVal = (dryRun != null && dryRun);
        boolean forceVal = (force != null && force);

        // essentialsx is the only source accepted, matched case-insensitively; any other source
        // gets MIGRATE_INVALID.
        if (source.equalsIgnoreCase("essentialsx")) {
            // A plugin named Essentials must be present in the plugin manager; otherwise the
            // sender gets MIGRATE_NOT_FOUND and no migration starts.
            boolean isLoaded = kyverEco.getServer().getPluginManager().getPlugin("Essentials") != null;
            if (!isLoaded) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("source", source);
                messageManager.sendMessage(cs, "kyvereco.MIGRATE_NOT_FOUND", placeholders);
                return;
            }

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("source", source);
            placeholders.put("dryRun", String.valueOf(dryRunVal));
            placeholders.put("force", String.valueOf(forceVal));
            messageManager.sendMessage(cs, "kyvereco.MIGRATE_START", placeholders);

            // migrateAll returns a future at once; the start message has already gone, and the
            // result message follows when the future completes.
            CompletableFuture<Integer> future = migrationManager.migrateAll(EconomyType.ESSENTIALS, dryRunVal, forceVal);
            // count is the Integer that the migration future completes with, shown in the
            // MIGRATE_SUCCESS message.
            future.thenAccept(count -> {
                Map<String, String> donePlaceholders = new HashMap<>();
                donePlaceholders.put("count", String.valueOf(count));
                messageManager.sendMessage(cs, "kyvereco.MIGRATE_SUCCESS", donePlaceholders);
            }).exceptionally(e -> {
                // The failure reply reuses the start placeholders, so MIGRATE_FAIL can show
                // source, dryRun and force.
                messageManager.sendMessage(cs, "kyvereco.MIGRATE_FAIL", placeholders);
                return null;
            });

        } else {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("source", source);
            messageManager.sendMessage(cs, "kyvereco.MIGRATE_INVALID", placeholders);
        }
    }
}
