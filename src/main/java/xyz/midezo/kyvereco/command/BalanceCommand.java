/*
 * Handles /balance and /bal, both for the caller's own balance and for a named player's. Player
 * lookup and balance reading happen off the main thread. Every message, action bar and sound is
 * sent inside taskScheduler.runTask. handleBalanceCheckAsync is the shared end point: it picks the
 * message keys by comparing the target's UUID with the sender's.
 */
package xyz.midezo.kyvereco.command;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.economy.EconomyManager;
import xyz.midezo.kyvereco.model.PlayerName;
import xyz.midezo.kyvereco.util.MessageManager;
import xyz.midezo.kyvereco.util.PlayerUtils;
import xyz.midezo.kyvereco.util.SoundManager;
import xyz.midezo.kyvereco.util.TaskScheduler;
import xyz.midezo.libs.lamp.commands.annotation.Command;
import xyz.midezo.libs.lamp.commands.annotation.Description;
import xyz.midezo.libs.lamp.commands.annotation.Named;
import xyz.midezo.libs.lamp.commands.bukkit.actor.BukkitCommandActor;
import xyz.midezo.libs.lamp.commands.bukkit.annotation.CommandPermission;

@Command({"balance", "bal"})
public class BalanceCommand {

    private final EconomyManager economyManager;
    private final MessageManager messageManager;
    private final TaskScheduler taskScheduler;
    private final SoundManager soundManager;

    // Reads the managers from the running plugin, so it depends on onEnable having created them
    // before registerClasses runs.
    public BalanceCommand() {
        KyverEco kyverEco = JavaPlugin.getPlugin(KyverEco.class);
        this.economyManager = kyverEco.getEconomyManager();
        this.messageManager = kyverEco.getMessageManager();
        this.taskScheduler = kyverEco.getTaskScheduler();
        this.soundManager = kyverEco.getSoundManager();
    }

    @Description("Check your balance")
    @CommandPermission("kyvereco.balance")
    public void balance(BukkitCommandActor sender) {
        if (sender.isPlayer()) {
            Player player = sender.asPlayer().getPlayer();
            if (player != null) {
                // Passing the player as both sender and target makes handleBalanceCheckAsync pick
                // the CHECK keys.
                taskScheduler.runTaskAsync(() -> handleBalanceCheckAsync(player, player));
            } else {
                sender.sender().sendMessage(MessageManager.translateColors("&cCould not resolve your player instance."));
                if (sender.isPlayer()) {
                    soundManager.playSound(sender.asPlayer(), "balance.fail");
                }
            }
        } else {
            sender.sender().sendMessage(MessageManager.translateColors("&cThis command can only be used by players."));
        }
    }

    @Description("Check another player's balance")
    @CommandPermission("kyvereco.balance.other")
    public void balanceOther(BukkitCommandActor sender, @Named("player") PlayerName playerStr) {
        String playerName = playerStr.name();
        CommandSender commandSender = sender.sender();

        // The callback runs on whichever thread completes the lookup future, which is why every
        // message inside it goes through runTask.
        PlayerUtils.findPlayerAsync(playerName).thenAccept(target -> {
            if (target == null) {
                Map<String, String> placeholders = new HashMap<>();
                // The placeholder holds the name as typed, because no player was resolved.
                placeholders.put("player", playerName);
                taskScheduler.runTask(() -> {
                    if (sender.isPlayer()) {
                        messageManager.sendMessage(sender.asPlayer(), "player.NOT_FOUND", placeholders);
                        messageManager.sendActionBar(sender.asPlayer(), "player.NOT_FOUND_ACTION_BAR", placeholders);
                        soundManager.playSound(sender.asPlayer(), "balance.fail");
                    } else {
                        // Console senders get only the console message key, with no action bar or
                        // sound.
                        messageManager.sendMessage(commandSender, "player.NOT_FOUND_CONSOLE", placeholders);
                    }
                });
                return;
            }

            if (sender.isPlayer()) {
                Player player = sender.asPlayer().getPlayer();
                if (player != null) {
                    // The balance is read directly on the lookup callback's thread; only the
                    // messaging is scheduled.
                    handleBalanceCheckAsync(player, target);
                } else {
                    taskScheduler.runTask(() -> commandSender.sendMessage(MessageManager.translateColors("&cCould not resolve your player instance.")));
                    if (sender.isPlayer()) {
                        soundManager.playSound(sender.asPlayer(), "balance.fail");
                    }
                }
            } else {
                // A console sender is not a Player, so handleBalanceCheckAsync sends only the
                // CHECK_OTHER chat message.
                handleBalanceCheckAsync(commandSender, target);
            }
        });
    }

    // Must be called off the main thread because getBalanceFormatted runs where it is called. The
    // name falls back to the UUID string when getName() returns null, which can happen for players
    // the server has never seen.
    private void handleBalanceCheckAsync(CommandSender sender, OfflinePlayer target) {
        String playerName = target.getName() != null ? target.getName() : target.getUniqueId().toString();
        String formattedBalance = economyManager.getBalanceFormatted(target.getUniqueId());

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("balance", formattedBalance);
        placeholders.put("player", playerName);

        taskScheduler.runTask(() -> {
            if (sender instanceof Player player) {
                // Naming yourself, as in /bal with your own name, matches the UUIDs and shows the
                // CHECK messages rather than CHECK_OTHER.
                if (target.getUniqueId().equals(player.getUniqueId())) {
                    messageManager.sendMessage(player, "balance.CHECK", placeholders);
                    messageManager.sendActionBar(player, "balance.CHECK_ACTION_BAR", placeholders);
                } else {
                    messageManager.sendMessage(player, "balance.CHECK_OTHER", placeholders);
                    messageManager.sendActionBar(player, "balance.CHECK_OTHER_ACTION_BAR", placeholders);
                }
                // The check sound plays in both branches, but only for player senders.
                soundManager.playSound(player, "balance.check");
            } else {
                messageManager.sendMessage(sender, "balance.CHECK_OTHER", placeholders);
            }
        });
    }
}
