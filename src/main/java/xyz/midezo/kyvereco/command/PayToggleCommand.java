/*
 * Flips whether the calling player accepts payments. It reads the current flag from
 * EconomyManager, stores the opposite value, and then schedules a matching chat message, action
 * bar and sound on the player's entity task. PayCommand reads the same flag to refuse payments to
 * players who have turned it off.
 */
package xyz.midezo.kyvereco.command;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.economy.EconomyManager;
import xyz.midezo.kyvereco.util.MessageManager;
import xyz.midezo.kyvereco.util.SoundManager;
import xyz.midezo.kyvereco.util.TaskScheduler;
import xyz.midezo.libs.lamp.commands.annotation.Command;
import xyz.midezo.libs.lamp.commands.annotation.Description;
import xyz.midezo.libs.lamp.commands.bukkit.actor.BukkitCommandActor;
import xyz.midezo.libs.lamp.commands.bukkit.annotation.CommandPermission;

@Command({ "paytoggle", "togglepay" })
public class PayToggleCommand {

    private final MessageManager messageManager;
    private final EconomyManager economyManager;
    private final TaskScheduler taskScheduler;
    private final SoundManager soundManager;

    public PayToggleCommand() {
        KyverEco kyverEco = KyverEco.getInstance();
        this.messageManager = kyverEco.getMessageManager();
        this.economyManager = kyverEco.getEconomyManager();
        this.taskScheduler = kyverEco.getTaskScheduler();
        this.soundManager = kyverEco.getSoundManager();
    }

    /*
     * Pay Toggle Command
     *
     * This command allows a player to toggle their ability to receive payments
     * from other players.
     *
     * Features:
     * - Toggles the player's payment setting.
     * - Sends feedback messages to the player about the new status.
     * - Plays relevant sounds for enable/disable actions.
     */
    @Description("Toggle whether you can receive payments from other players")
    @CommandPermission("kyvereco.pay_toggle")
    public void paytoggle(BukkitCommandActor sender) {
        // Console and other non-player senders get a fixed colour-coded text instead of a
        // configured message, because there is no player whose flag could be toggled.
        if (!sender.isPlayer()) {
            sender.sender().sendMessage(MessageManager.translateColors("&cThis command can only be used by players."));
            return;
        }

        Player player = sender.asPlayer().getPlayer();
        if (player == null) {
            sender.sender().sendMessage(MessageManager.translateColors("&cCould not resolve your player instance."));
            return;
        }

        // The new state is the inverse of the stored one; for example, a stored true becomes
        // false, which selects the not-receiving branch below.
        boolean payToggle = !economyManager.getPayToggle(player.getUniqueId());

        // The flag is stored before any feedback is scheduled, so the message always reflects the
        // value already saved.
        economyManager.setPayToggle(player.getUniqueId(), payToggle);

        // The configured messages are sent with an empty placeholder map.
        Map<String, String> placeholders = new HashMap<>();

        // Feedback runs through runEntityTask bound to the player, with a separate message key and
        // sound for enabling and disabling.
        if (payToggle) {
            taskScheduler.runEntityTask(player, p -> {
                messageManager.sendMessage(player, "pay_toggle.SUCCESS_RECEIVING", placeholders);
                messageManager.sendActionBar(player, "pay_toggle.SUCCESS_RECEIVING_ACTION_BAR", placeholders);
                soundManager.playSound(player, "pay_toggle.enable");
            });
        } else {
            taskScheduler.runEntityTask(player, p -> {
                messageManager.sendMessage(player, "pay_toggle.SUCCESS_NOT_RECEIVING", placeholders);
                messageManager.sendActionBar(player, "pay_toggle.SUCCESS_NOT_RECEIVING_ACTION_BAR", placeholders);
                soundManager.playSound(player, "pay_toggle.disable");
            });
        }
    }
}
