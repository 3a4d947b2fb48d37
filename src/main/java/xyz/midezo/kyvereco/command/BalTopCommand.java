/*
 * Handles /baltop and /balancetop for players only. It starts a background call for all balances,
 * parses an optional page number, and opens the baltop GUI on the player's own entity task.
 * Non-players and unresolvable players get a fixed colored message.
 */
package xyz.midezo.kyvereco.command;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.gui.BaltopGUI;
import xyz.midezo.kyvereco.util.MessageManager;
import xyz.midezo.kyvereco.util.SoundManager;
import xyz.midezo.kyvereco.util.TaskScheduler;
import xyz.midezo.libs.lamp.commands.annotation.Command;
import xyz.midezo.libs.lamp.commands.annotation.Description;
import xyz.midezo.libs.lamp.commands.annotation.Named;
import xyz.midezo.libs.lamp.commands.annotation.Optional;
import xyz.midezo.libs.lamp.commands.bukkit.actor.BukkitCommandActor;
import xyz.midezo.libs.lamp.commands.bukkit.annotation.CommandPermission;

@Command({"baltop", "balancetop"})
public class BalTopCommand {

    // Field initializers run at construction, so this object must be created after the plugin has
    // set its GUIs and managers; otherwise these fields hold null.
    private final KyverEco kyverEco = KyverEco.getInstance();
    private final BaltopGUI baltopGUI = kyverEco.getBaltopGUI();
    private final MessageManager messageManager = kyverEco.getMessageManager();
    private final TaskScheduler taskScheduler = kyverEco.getTaskScheduler();
    private final SoundManager soundManager = kyverEco.getSoundManager();

    @Description("View the top balances")
    @CommandPermission("kyvereco.baltop")
    public void baltop(BukkitCommandActor sender, @Optional @Named("page") String pageArg) {
        if (!sender.isPlayer()) {
            sender.sender().sendMessage(MessageManager.translateColors("&cThis command can only be used by players."));
            return;
        }

        Player player = sender.asPlayer().getPlayer();
        if (player == null) {
            sender.sender().sendMessage(MessageManager.translateColors("&cCould not resolve your player instance."));
            return;
        }

        // Queued on a background thread; the GUI opening below does not wait for it to finish.
        taskScheduler.runTaskAsync(() -> {
            kyverEco.getEconomyManager().getAllBalances();
        });

        int page = 1;
        // A missing or empty argument keeps page 1. For "3", page 3 opens. For "abc", parsing
        // fails, the INVALID_PAGE messages go out with an empty placeholder map, and no GUI opens.
        // "0" or "-2" parse fine and reach the GUI unchanged.
        if (pageArg != null && !pageArg.isEmpty()) {
            try {
                page = Integer.parseInt(pageArg);
            } catch (NumberFormatException e) {
                Map<String, String> placeholders = new HashMap<>();
                messageManager.sendMessage(player, "baltop.INVALID_PAGE", placeholders);
                messageManager.sendActionBar(player, "baltop.INVALID_PAGE_ACTION_BAR", placeholders);
                return;
            }
        }

        final int finalPage = page;
        // The GUI opens through the player's entity task, so it runs on the thread that owns that
        // player on Folia as well as on Paper.
        taskScheduler.runEntityTask(player, p -> {
            baltopGUI.open(player, finalPage);
        });
    }
}
