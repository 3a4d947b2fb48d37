/*
 * Handles the pay command, moving money from the sending player to another player in two stages.
 * First, pay checks that the sender is a player and resolves the target name asynchronously
 * through PlayerUtils.findPlayerAsync. Then, back on the scheduler, processPayment runs a fixed
 * chain of checks: offline policy, self-pay, the target's pay toggle, amount parsing, minimum,
 * maximum and balance. Only after every check passes does it move the money, notify both sides and
 * record the transaction. The minimum, maximum and offline-payment settings are static, so every
 * instance shares them; reloadConfig fills them and must run again after a config change.
 */
package xyz.midezo.kyvereco.command;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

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
import xyz.midezo.libs.lamp.commands.bukkit.actor.BukkitCommandActor;
import xyz.midezo.libs.lamp.commands.bukkit.annotation.CommandPermission;

@Command("pay")
public class PayCommand {

    private final KyverEco kyverEco;
    private final EconomyManager economyManager;
    private final MessageManager messageManager;
    private final TaskScheduler taskScheduler;
    private final SoundManager soundManager;

    /**
     * Shared by every PayCommand instance and overwritten by each reloadConfig call, including the
     * one the constructor makes.
     */
    private static double minAmount;
    /**
     * A value of zero or below means no upper limit, because the maximum check only applies when
     * maxAmount is greater than zero; the default of -1.0 therefore allows any size of payment.
     */
    private static double maxAmount;
    /**
     * Also controls whether online invisible or vanished targets are hidden in pay, because that
     * check only runs when this flag is false.
     */
    private static boolean allowOfflinePayments;

    /**
     * Reads the three limits from the plugin's current config, falling back to a minimum of 1.0,
     * no maximum (-1.0) and offline payments allowed when a key is absent.
     */
    public static void reloadConfig() {
        KyverEco kyverEco = KyverEco.getInstance();

        FileConfiguration config = kyverEco.getConfig();
        minAmount = config.getDouble("min-payment-amount", 1.0);
        maxAmount = config.getDouble("max-payment-amount", -1.0);
        allowOfflinePayments = config.getBoolean("allow-offline-payments", true);
    }

    public PayCommand() {
        this.kyverEco = KyverEco.getInstance();
        this.economyManager = kyverEco.getEconomyManager();
        this.messageManager = kyverEco.getMessageManager();
        this.taskScheduler = kyverEco.getTaskScheduler();
        this.soundManager = kyverEco.getSoundManager();

        // Loads the limits at construction so they hold configured values before the first command
        // arrives.
        reloadConfig();
    }

    /*
     * Pay Command
     *
     * This command allows a player to transfer a specified amount of money to
     * another player. It handles online, offline, and vanished targets.
     */
    @Description("Pay another player")
    @CommandPermission("kyvereco.pay")
    public void pay(BukkitCommandActor sender, @Named("target") PlayerName targetName,
            @Named("amount") String amountStr) {

        // Sender guard
        if (!sender.isPlayer()) {
            sender.sender().sendMessage(MessageManager.translateColors("&cThis command can only be used by players."));
            return;
        }

        Player player = sender.asPlayer().getPlayer();
        if (player == null) {
            sender.sender().sendMessage(MessageManager.translateColors("&cCould not resolve your player instance."));
            return;
        }

        String playerName = targetName.name();

        // Find player
        PlayerUtils.findPlayerAsync(playerName).thenAccept(target -> {
            // A null result means no player matched the name; the sender sees the name they typed
            // in the not-found message.
            if (target == null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", playerName);

                taskScheduler.runTask(() -> {
                    messageManager.sendMessage(player, "player.NOT_FOUND", placeholders);
                    messageManager.sendActionBar(player, "player.NOT_FOUND_ACTION_BAR", placeholders);
                    soundManager.playSound(player, "pay.fail");
                });
                return;
            }

            // Treat invisible or vanished targets as not found
            if (target.isOnline() && !allowOfflinePayments) {
                Player targetPlayer = target.getPlayer();
                if (targetPlayer.isInvisible() || targetPlayer.hasMetadata("vanished")) {
                    taskScheduler.runTask(() -> {
                        messageManager.sendMessage(player, "player.NOT_FOUND", Map.of("player", playerName));
                        messageManager.sendActionBar(player, "player.NOT_FOUND_ACTION_BAR", Map.of("player", playerName));
                        soundManager.playSound(player, "pay.fail");
                    });
                    return;
                }
            }

            // Validation and the balance transfer happen only inside processPayment, after the
            // lookup has finished.
            taskScheduler.runTask(() -> processPayment(player, target, amountStr));
        });
    }

    /* Validates the payment and transfers the money. */
    private void processPayment(Player sender, OfflinePlayer target, String amountStr) {
        UUID senderUUID = sender.getUniqueId();
        UUID targetUUID = target.getUniqueId();

        // Payment settings check
        if (!allowOfflinePayments && !target.isOnline()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", target.getName());
            messageManager.sendMessage(sender, "pay.OFFLINE_PAYMENT_DISABLED", placeholders);
            soundManager.playSound(sender, "pay.offline_disabled");
            return;
        }

        // Self-pay check
        if (targetUUID.equals(senderUUID)) {
            Map<String, String> placeholders = new HashMap<>();
            messageManager.sendMessage(sender, "pay.SELF_PAY", placeholders);
            soundManager.playSound(sender, "pay.self_pay");
            return;
        }

        // Payment toggle check
        if (!economyManager.getPayToggle(targetUUID)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("target", target.getName());
            messageManager.sendMessage(sender, "pay.PAYMENT_DISABLED", placeholders);
            soundManager.playSound(sender, "pay.payment_disabled");
            return;
        }

        // Parse amount
        double amount;
        try {
            // Any string that reverseFormatNum cannot parse raises NumberFormatException, which is
            // reported with the raw text the sender typed.
            amount = NumberFormatting.reverseFormatNum(amountStr);
        } catch (NumberFormatException e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("amount", amountStr);
            messageManager.sendMessage(sender, "general.INVALID_AMOUNT", placeholders);
            messageManager.sendActionBar(sender, "general.INVALID_AMOUNT_ACTION_BAR", placeholders);
            soundManager.playSound(sender, "pay.fail");
            return;
        }

        // Minimum amount check
        if (amount < minAmount) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("min", NumberFormatting.formatNum(minAmount));
            messageManager.sendMessage(sender, "pay.AMOUNT_TOO_SMALL", placeholders);
            soundManager.playSound(sender, "pay.too_small");
            return;
        }

        // Maximum amount check
        if (maxAmount > 0 && amount > maxAmount) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("max", NumberFormatting.formatNum(maxAmount));
            messageManager.sendMessage(sender, "pay.AMOUNT_TOO_LARGE", placeholders);
            soundManager.playSound(sender, "pay.too_large");
            return;
        }

        // Sufficient balance check
        if (!economyManager.hasBalance(senderUUID, amount)) {
            Map<String, String> placeholders = new HashMap<>();
            messageManager.sendMessage(sender, "pay.NOT_ENOUGH", placeholders);
            soundManager.playSound(sender, "pay.not_enough");
            return;
        }

        // The sender is debited before the target is credited, and both calls follow the balance
        // check in the same scheduled task.
        economyManager.subtractBalance(senderUUID, amount);
        economyManager.addBalance(targetUUID, amount);

        // Notify sender
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", target.getName());
        placeholders.put("amount", NumberFormatting.formatNum(amount));
        messageManager.sendMessage(sender, "pay.PAY_SUCCESS", placeholders);
        soundManager.playSound(sender, "pay.send");

        // Create transaction ID
        taskScheduler.runTaskAsync(() -> {
            economyManager.createTransactionID(senderUUID, targetUUID, amount, TransactionType.SENT);
            economyManager.createTransactionID(senderUUID, targetUUID, amount, TransactionType.RECEIVED);
        });

        // Notify target if they are online
        if (target.isOnline()) {
            Player targetPlayer = target.getPlayer();
            Map<String, String> targetPlaceholders = new HashMap<>();
            targetPlaceholders.put("player", sender.getName());
            targetPlaceholders.put("amount", NumberFormatting.formatNum(amount));
            messageManager.sendMessage(targetPlayer, "pay.RECEIVED", targetPlaceholders);
            soundManager.playSound(targetPlayer, "pay.receive");
        }
    }
}
