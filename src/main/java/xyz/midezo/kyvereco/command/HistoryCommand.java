/*
 * Opens the transaction history GUI for the calling player, either for their own records
 * (/history, alias /transactions) or, with kyvereco.history.other, for another named player. Both
 * paths refuse non-player actors and open the GUI through taskScheduler.runEntityTask on the
 * calling player. The other-player path first resolves the name with PlayerUtils.findPlayerAsync.
 */
package xyz.midezo.kyvereco.command;

import org.bukkit.entity.Player;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.gui.HistoryGUI;
import xyz.midezo.kyvereco.model.PlayerName;
import xyz.midezo.kyvereco.util.MessageManager;
import xyz.midezo.kyvereco.util.PlayerUtils;
import xyz.midezo.kyvereco.util.TaskScheduler;
import xyz.midezo.libs.lamp.commands.annotation.Command;
import xyz.midezo.libs.lamp.commands.annotation.Description;
import xyz.midezo.libs.lamp.commands.annotation.Named;
import xyz.midezo.libs.lamp.commands.bukkit.actor.BukkitCommandActor;
import xyz.midezo.libs.lamp.commands.bukkit.annotation.CommandPermission;

/**
 * Command to view transaction history.
 *
 * <p>
 * History command that opens the transaction history GUI for the player. Supports /history to view
 * own history and /history <player> to view other player's history.
 *
 * @see HistoryGUI
 * @see KyverEco
 */
@Command({"history", "transactions"})
public class HistoryCommand {

    private final KyverEco kyverEco;
    private final HistoryGUI historyGUI;
    private final TaskScheduler taskScheduler;

    // Dependencies are taken from KyverEco.getInstance() once at construction and kept in final
    // fields.
    public HistoryCommand() {
        this.kyverEco = KyverEco.getInstance();
        this.historyGUI = kyverEco.getHistoryGUI();
        this.taskScheduler = kyverEco.getTaskScheduler();
    }

    @Description("View your transaction history")
    @CommandPermission("kyvereco.history")
    public void history(BukkitCommandActor sender) {
        // The GUI needs a player to show it to, so console and other non-player actors get a plain
        // error and nothing opens.
        if (!sender.isPlayer()) {
            sender.sender().sendMessage(MessageManager.translateColors("&cThis command can only be used by players."));
            return;
        }

        Player player = sender.asPlayer().getPlayer();
        if (player == null) {
            sender.sender().sendMessage(MessageManager.translateColors("&cCould not resolve your player instance."));
            return;
        }

        // The GUI open is scheduled against the calling player's entity rather than run inline.
        taskScheduler.runEntityTask(player, (p) -> historyGUI.open(player));
    }

    @Description("View another player's transaction history")
    @CommandPermission("kyvereco.history.other")
    public void historyOther(BukkitCommandActor sender, @Named("player") PlayerName playerName) {
        if (!sender.isPlayer()) {
            sender.sender().sendMessage(MessageManager.translateColors("&cThis command can only be used by players."));
            return;
        }

        Player player = sender.asPlayer().getPlayer();
        if (player == null) {
            sender.sender().sendMessage(MessageManager.translateColors("&cCould not resolve your player instance."));
            return;
        }

        String name = playerName.name();

        // A null result means the name did not resolve; the reply goes through runTask rather than
        // straight from the future's callback.
        PlayerUtils.findPlayerAsync(name).thenAccept(target -> {
        if (target == null) {
                taskScheduler.runTask(() -> sender.sender()
                        .sendMessage(MessageManager.translateColors("&cPlayer not found")));
            return;
        }

            // The viewer is the calling player, and the target is the looked-up player whose
            // history is shown.
            taskScheduler.runEntityTask(player, (p) -> historyGUI.openOther(player, target));
        });
    }
}
