/*
 * Handles the /eco (alias /economy) admin commands, which set, add to, subtract from or reset a
 * stored balance by player UUID. Each public subcommand resolves the named player with
 * PlayerUtils.findPlayerAsync and answers an unknown name itself. Otherwise it hands the found
 * OfflinePlayer to a private process method through taskScheduler.runTask. The process methods
 * parse the amount, change the balance through EconomyManager, message and play sounds to the
 * actor, and notify the target only while the target is online. They then log a transaction with
 * createTransactionID in a runTaskAsync task, naming the acting player or CONSOLE_UUID as sender.
 */
package xyz.midezo.kyvereco.command;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.economy.EconomyManager;
import xyz.midezo.kyvereco.model.PlayerName;
import xyz.midezo.kyvereco.model.TransactionType;
import xyz.midezo.kyvereco.util.MessageManager;
import xyz.midezo.kyvereco.util.NumberFormatting;
import xyz.midezo.kyvereco.util.PlayerUtils;
import xyz.midezo.kyvereco.util.SoundManager;
import xyz.midezo.kyvereco.util.TaskScheduler;
import xyz.midezo.libs.lamp.commands.annotation.Command;
import xyz.midezo.libs.lamp.commands.annotation.Description;
import xyz.midezo.libs.lamp.commands.annotation.Named;
import xyz.midezo.libs.lamp.commands.annotation.Subcommand;
import xyz.midezo.libs.lamp.commands.bukkit.actor.BukkitCommandActor;
import xyz.midezo.libs.lamp.commands.bukkit.annotation.CommandPermission;

/**
 * Economy command with set, add, remove, reset subcommands.
 *
 * <p>
 * All admin operations record a transaction and work with offline players via UUID.
 */
@Command({"eco", "economy"})
public class EconomyCommand {

    private final EconomyManager economyManager;
    private final MessageManager messageManager;
    private final TaskScheduler taskScheduler;
    private final SoundManager soundManager;
    // Sender ID written into transaction records when the actor is not a player, such as the
    // console.
    private static final UUID CONSOLE_UUID = new UUID(0, 0);

    public EconomyCommand() {
        // Dependencies are read from the plugin instance once at construction and kept in final
        // fields for the life of this object.
        KyverEco kyverEco = JavaPlugin.getPlugin(KyverEco.class);
        this.economyManager = kyverEco.getEconomyManager();
        this.messageManager = kyverEco.getMessageManager();
        this.taskScheduler = kyverEco.getTaskScheduler();
        this.soundManager = kyverEco.getSoundManager();
    }

    // A bare /eco with no subcommand gives the same output as /eco help, but it is gated by the
    // broader kyvereco.economy permission.
    @Description("Economy admin commands")
    @CommandPermission("kyvereco.economy")
    public void economy(BukkitCommandActor sender) {
        help(sender);
    }

    @Subcommand("help")
    @Description("Show economy command help")
    @CommandPermission("kyvereco.economy.help")
    public void help(BukkitCommandActor sender) {
        // The HELP message takes no placeholders, so an empty map is passed.
        Map<String, String> placeholders = new HashMap<>();
        messageManager.sendMessage(sender.sender(), "economy.HELP", placeholders);
    }

    @Subcommand("set")
    @Description("Set a player's balance")
    @CommandPermission("kyvereco.economy.set")
    public void set(BukkitCommandActor sender,
            @Named("player") PlayerName playerName,
            @Named("amount") String amountStr) {

        String name = playerName.name();

        // The lookup completes asynchronously, and thenAccept runs on whichever thread completes
        // the future. Both the not-found reply and the real work are therefore re-dispatched
        // through taskScheduler.runTask instead of running directly in the callback.
        PlayerUtils.findPlayerAsync(name).thenAccept(target -> {
            if (target == null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", name);
                taskScheduler.runTask(() -> {
                    messageManager.sendMessage(sender.sender(), "player.NOT_FOUND", placeholders);
                    if (sender.isPlayer()) {
                        soundManager.playSound(sender.asPlayer(), "economy.player_not_found");
                    }
                });
                return;
            }
            // This is the player-found path; every balance change and message for /eco set happens
            // inside processSet.
            taskScheduler.runTask(() -> processSet(sender, target, amountStr));
        });
    }

    // Replaces the balance outright, then logs the net change rather than the typed amount, so the
    // record shows how far the balance moved.
    private void processSet(BukkitCommandActor sender, OfflinePlayer target, String amountStr) {
        // Answers with the set usage text and the fail sound, and goes no further, when either
        // argument is missing.
        if (target == null || amountStr == null) {
            Map<String, String> placeholders = new HashMap<>();
            messageManager.sendMessage(sender.sender(), "economy.SET_USAGE", placeholders);
            if (sender.isPlayer()) {
                soundManager.playSound(sender.asPlayer(), "economy.fail");
            }
            return;
        }

        double amount;
        try {
            // If reverseFormatNum throws NumberFormatException, the command stops with
            // INVALID_AMOUNT and the balance is left untouched.
            amount = NumberFormatting.reverseFormatNum(amountStr);
        } catch (NumberFormatException e) {
            Map<String, String> placeholders = new HashMap<>();
            messageManager.sendMessage(sender.sender(), "general.INVALID_AMOUNT", placeholders);
            if (sender.isPlayer()) {
                soundManager.playSound(sender.asPlayer(), "economy.fail");
            }
            return;
        }

        UUID targetUUID = target.getUniqueId();
        // Captured before setBalance, because the transaction below needs the balance as it stood
        // before the change.
        double oldBalance = economyManager.getBalance(targetUUID);

        economyManager.setBalance(targetUUID, amount);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", target.getName());
        placeholders.put("amount", NumberFormatting.formatNum(amount));
        messageManager.sendMessage(sender.sender(), "economy.SET_SUCCESS", placeholders);
        if (sender.isPlayer()) {
            soundManager.playSound(sender.asPlayer(), "economy.set");
        }

        // Only an online target is told; an offline target's balance changes without any message.
        if (target.isOnline()) {
            Player targetPlayer = target.getPlayer();
            Map<String, String> receivePlaceholders = new HashMap<>();
            // Name shown to the target: the acting player's name, or the literal Console for any
            // non-player actor.
            receivePlaceholders.put("player", sender.isPlayer() ? sender.asPlayer().getName() : "Console");
            receivePlaceholders.put("amount", NumberFormatting.formatNum(amount));
            messageManager.sendMessage(targetPlayer, "economy.SET_RECEIVE", receivePlaceholders);
            messageManager.sendActionBar(targetPlayer, "economy.SET_RECEIVE_ACTION_BAR", receivePlaceholders);
            soundManager.playSound(targetPlayer, "economy.set");
        }

        // Record-keeping is scheduled only after the balance is changed and all replies are sent,
        // so the replies do not wait for it.
        taskScheduler.runTaskAsync(() -> {
            // Example: an old balance of 100 set to 40 gives -60, logged as ADMIN_DEDUCTED 60. Set
            // to 150, it gives 50, logged as ADMIN_RECEIVED 50. Set to 100 again, it gives 0 and
            // no record is written.
            double difference = amount - oldBalance;
            if (difference == 0) {
                return;
            }

            TransactionType transactionType = difference < 0
                    ? TransactionType.ADMIN_DEDUCTED
                    : TransactionType.ADMIN_RECEIVED;

            Player senderPlayer = sender.isPlayer() ? sender.asPlayer() : null;
            // The actor's identity is resolved inside the async task; non-player actors fall back
            // to CONSOLE_UUID.
            UUID senderUUID = senderPlayer != null ? senderPlayer.getUniqueId() : CONSOLE_UUID;

            economyManager.createTransactionID(
                    senderUUID,
                    targetUUID,
                    Math.abs(difference),
                    transactionType
            );
        });
    }

    // Same lookup-then-dispatch flow as set, ending in processAdd.
    @Subcommand("add")
    @Description("Add to a player's balance")
    @CommandPermission("kyvereco.economy.add")
    public void add(BukkitCommandActor sender,
            @Named("player") PlayerName playerName,
            @Named("amount") String amountStr) {

        String name = playerName.name();

        PlayerUtils.findPlayerAsync(name).thenAccept(target -> {
            if (target == null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", name);
                taskScheduler.runTask(() -> {
                    messageManager.sendMessage(sender.sender(), "player.NOT_FOUND", placeholders);
                    if (sender.isPlayer()) {
                        soundManager.playSound(sender.asPlayer(), "economy.player_not_found");
                    }
                });
                return;
            }
            taskScheduler.runTask(() -> processAdd(sender, target, amountStr));
        });
    }

    // Adds the parsed amount to the stored balance and logs it as ADMIN_RECEIVED.
    private void processAdd(BukkitCommandActor sender, OfflinePlayer target, String amountStr) {
        if (target == null || amountStr == null) {
            Map<String, String> placeholders = new HashMap<>();
            messageManager.sendMessage(sender.sender(), "economy.ADD_USAGE", placeholders);
            if (sender.isPlayer()) {
                soundManager.playSound(sender.asPlayer(), "economy.fail");
            }
            return;
        }

        double amount;
        try {
            amount = NumberFormatting.reverseFormatNum(amountStr);
        } catch (NumberFormatException e) {
            Map<String, String> placeholders = new HashMap<>();
            messageManager.sendMessage(sender.sender(), "general.INVALID_AMOUNT", placeholders);
            if (sender.isPlayer()) {
                soundManager.playSound(sender.asPlayer(), "economy.fail");
            }
            return;
        }

        // An amount of zero ends here with no message, sound or transaction, so the actor gets no
        // reply at all.
        if (amount == 0) {
            return;
        }

        UUID targetUUID = target.getUniqueId();

        economyManager.addBalance(targetUUID, amount);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", target.getName());
        placeholders.put("amount", NumberFormatting.formatNum(amount));
        messageManager.sendMessage(sender.sender(), "economy.ADD_SUCCESS", placeholders);
        if (sender.isPlayer()) {
            soundManager.playSound(sender.asPlayer(), "economy.add");
        }

        if (target.isOnline()) {
            Player targetPlayer = target.getPlayer();
            Map<String, String> receivePlaceholders = new HashMap<>();
            receivePlaceholders.put("player", sender.isPlayer() ? sender.asPlayer().getName() : "Console");
            receivePlaceholders.put("amount", NumberFormatting.formatNum(amount));
            messageManager.sendMessage(targetPlayer, "economy.ADD_RECEIVE", receivePlaceholders);
            messageManager.sendActionBar(targetPlayer, "economy.ADD_RECEIVE_ACTION_BAR", receivePlaceholders);
            soundManager.playSound(targetPlayer, "economy.add");
        }

        // Unlike set, no difference is computed: the logged amount is the absolute value of the
        // parsed amount, so adding 25 logs ADMIN_RECEIVED 25.
        taskScheduler.runTaskAsync(() -> {
            Player senderPlayer = sender.isPlayer() ? sender.asPlayer() : null;
            UUID senderUUID = senderPlayer != null ? senderPlayer.getUniqueId() : CONSOLE_UUID;

            economyManager.createTransactionID(
                    senderUUID,
                    targetUUID,
                    Math.abs(amount),
                    TransactionType.ADMIN_RECEIVED
            );
        });
    }

    // Same lookup-then-dispatch flow as set and add, ending in processRemove.
    @Subcommand("remove")
    @Description("Remove from a player's balance")
    @CommandPermission("kyvereco.economy.remove")
    public void remove(BukkitCommandActor sender,
            @Named("player") PlayerName playerName,
            @Named("amount") String amountStr) {

        String name = playerName.name();

        PlayerUtils.findPlayerAsync(name).thenAccept(target -> {
            if (target == null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", name);
                taskScheduler.runTask(() -> {
                    messageManager.sendMessage(sender.sender(), "player.NOT_FOUND", placeholders);
                    if (sender.isPlayer()) {
                        soundManager.playSound(sender.asPlayer(), "economy.player_not_found");
                    }
                });
                return;
            }
            taskScheduler.runTask(() -> processRemove(sender, target, amountStr));
        });
    }

    // Mirrors processAdd but calls subtractBalance and logs the parsed amount as ADMIN_DEDUCTED.
    private void processRemove(BukkitCommandActor sender, OfflinePlayer target, String amountStr) {
        if (target == null || amountStr == null) {
            Map<String, String> placeholders = new HashMap<>();
            messageManager.sendMessage(sender.sender(), "economy.REMOVE_USAGE", placeholders);
            if (sender.isPlayer()) {
                soundManager.playSound(sender.asPlayer(), "economy.fail");
            }
            return;
        }

        double amount;
        try {
            amount = NumberFormatting.reverseFormatNum(amountStr);
        } catch (NumberFormatException e) {
            Map<String, String> placeholders = new HashMap<>();
            messageManager.sendMessage(sender.sender(), "general.INVALID_AMOUNT", placeholders);
            if (sender.isPlayer()) {
                soundManager.playSound(sender.asPlayer(), "economy.fail");
            }
            return;
        }

        // As in processAdd, a zero amount returns silently before any balance change, reply or
        // record.
        if (amount == 0) {
            return;
        }

        UUID targetUUID = target.getUniqueId();

        economyManager.subtractBalance(targetUUID, amount);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", target.getName());
        placeholders.put("amount", NumberFormatting.formatNum(amount));
        messageManager.sendMessage(sender.sender(), "economy.REMOVE_SUCCESS", placeholders);
        if (sender.isPlayer()) {
            soundManager.playSound(sender.asPlayer(), "economy.remove");
        }

        if (target.isOnline()) {
            Player targetPlayer = target.getPlayer();
            Map<String, String> receivePlaceholders = new HashMap<>();
            receivePlaceholders.put("player", sender.isPlayer() ? sender.asPlayer().getName() : "Console");
            receivePlaceholders.put("amount", NumberFormatting.formatNum(amount));
            messageManager.sendMessage(targetPlayer, "economy.REMOVE_RECEIVE", receivePlaceholders);
            messageManager.sendActionBar(targetPlayer, "economy.REMOVE_RECEIVE_ACTION_BAR", receivePlaceholders);
            soundManager.playSound(targetPlayer, "economy.remove");
        }

        // The record carries the requested amount; no balance is re-read to measure the actual
        // change.
        taskScheduler.runTaskAsync(() -> {
            Player senderPlayer = sender.isPlayer() ? sender.asPlayer() : null;
            UUID senderUUID = senderPlayer != null ? senderPlayer.getUniqueId() : CONSOLE_UUID;

            economyManager.createTransactionID(
                    senderUUID,
                    targetUUID,
                    Math.abs(amount),
                    TransactionType.ADMIN_DEDUCTED
            );
        });
    }

    // Takes only a player name and follows the same lookup-then-dispatch flow, ending in
    // processReset.
    @Subcommand("reset")
    @Description("Reset a player's balance to zero")
    @CommandPermission("kyvereco.economy.reset")
    public void reset(BukkitCommandActor sender,
            @Named("player") PlayerName playerName) {

        String name = playerName.name();

        PlayerUtils.findPlayerAsync(name).thenAccept(target -> {
            if (target == null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", name);
                taskScheduler.runTask(() -> {
                    messageManager.sendMessage(sender.sender(), "player.NOT_FOUND", placeholders);
                    if (sender.isPlayer()) {
                        soundManager.playSound(sender.asPlayer(), "economy.player_not_found");
                    }
                });
                return;
            }
            taskScheduler.runTask(() -> processReset(sender, target));
        });
    }

    // Clears the balance through resetBalance and logs the amount removed, taken from the balance
    // read just before the reset.
    private void processReset(BukkitCommandActor sender, OfflinePlayer target) {
        if (target == null) {
            Map<String, String> placeholders = new HashMap<>();
            messageManager.sendMessage(sender.sender(), "economy.RESET_USAGE", placeholders);
            if (sender.isPlayer()) {
                soundManager.playSound(sender.asPlayer(), "economy.fail");
            }
            return;
        }

        UUID targetUUID = target.getUniqueId();
        // Read before resetBalance and used as the logged amount, so a balance of 250 is logged as
        // ADMIN_DEDUCTED 250.
        double oldBalance = economyManager.getBalance(targetUUID);

        economyManager.resetBalance(targetUUID);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", target.getName());
        // The success reply carries only the player placeholder, since no amount is shown for a
        // reset.
        messageManager.sendMessage(sender.sender(), "economy.RESET_SUCCESS", placeholders);
        if (sender.isPlayer()) {
            soundManager.playSound(sender.asPlayer(), "economy.reset");
        }

        if (target.isOnline()) {
            Player targetPlayer = target.getPlayer();
            Map<String, String> receivePlaceholders = new HashMap<>();
            receivePlaceholders.put("player", sender.isPlayer() ? sender.asPlayer().getName() : "Console");
            messageManager.sendMessage(targetPlayer, "economy.RESET_RECEIVE", receivePlaceholders);
            messageManager.sendActionBar(targetPlayer, "economy.RESET_RECEIVE_ACTION_BAR", receivePlaceholders);
            soundManager.playSound(targetPlayer, "economy.reset");
        }

        taskScheduler.runTaskAsync(() -> {
            // A balance that was already 0 writes no record, matching the zero-difference rule in
            // processSet.
            if (oldBalance == 0) {
                return;
            }
            Player senderPlayer = sender.isPlayer() ? sender.asPlayer() : null;
            UUID senderUUID = senderPlayer != null ? senderPlayer.getUniqueId() : CONSOLE_UUID;

            // Math.abs makes a negative prior balance log as a positive deducted amount, so -30 is
            // logged as 30.
            economyManager.createTransactionID(
                    senderUUID,
                    targetUUID,
                    Math.abs(oldBalance),
                    TransactionType.ADMIN_DEDUCTED
            );
        });
    }
}
