/*
 * Opens the economy profile GUI, either for the calling player or for another named player. Both
 * commands first require the sender to be a resolvable player, and then schedule ProfileGUI.open
 * on that player's entity task. The first argument to open is always the viewer (the sender); the
 * second is the profile being shown.
 */
package xyz.midezo.kyvereco.command;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.gui.ProfileGUI;
import xyz.midezo.kyvereco.util.MessageManager;
import xyz.midezo.kyvereco.util.TaskScheduler;
import xyz.midezo.libs.lamp.commands.annotation.Command;
import xyz.midezo.libs.lamp.commands.annotation.Description;
import xyz.midezo.libs.lamp.commands.annotation.Named;
import xyz.midezo.libs.lamp.commands.bukkit.actor.BukkitCommandActor;
import xyz.midezo.libs.lamp.commands.bukkit.annotation.CommandPermission;

@Command({"profile", "eco-profile"})
public class ProfileCommand {
    private final KyverEco kyverEco;
    private final ProfileGUI profileGUI;
    private final MessageManager messageManager;
    private final TaskScheduler taskScheduler;

    public ProfileCommand() {
        this.kyverEco = KyverEco.getInstance();
        this.profileGUI = kyverEco.getProfileGUI();
        this.messageManager = kyverEco.getMessageManager();
        this.taskScheduler = kyverEco.getTaskScheduler();
    }

    /*
     * Profile Command
     *
     * This command allows a player to view their own economy profile.
     */
    @Description("View your profile")
    @CommandPermission("kyvereco.profile")
    public void profile(BukkitCommandActor sender) {
        // Only players can view a GUI, so other senders receive a fixed colour-coded text rather
        // than a configured message.
        if (!sender.isPlayer()) {
            sender.sender().sendMessage(MessageManager.translateColors("&cThis command can only be used by players."));
            return;
        }

        Player player = sender.asPlayer().getPlayer();
        if (player == null) {
            sender.sender().sendMessage(MessageManager.translateColors("&cCould not resolve your player instance."));
            return;
        }

        // The viewer and the profile subject are the same player here.
        taskScheduler.runEntityTask(player, p -> profileGUI.open(player, player));
    }

    /*
     * Profile Command
     *
     * This command allows a player to view the economy profile of another player.
     */
    @Description("View another player's profile")
    @CommandPermission("kyvereco.profile.other")
    public void profileOther(BukkitCommandActor sender, @Named("player") OfflinePlayer target) {
        if (!sender.isPlayer()) {
            sender.sender().sendMessage(MessageManager.translateColors("&cThis command can only be used by players."));
            return;
        }

        Player player = sender.asPlayer().getPlayer();
        if (player == null) {
            sender.sender().sendMessage(MessageManager.translateColors("&cCould not resolve your player instance."));
            return;
        }

        // A null target gets the shared not-found message with empty placeholders and, unlike
        // PayCommand, no sound.
        if (target == null) {
            Map<String, String> placeholders = new HashMap<>();
            messageManager.sendMessage(player, "player.NOT_FOUND", placeholders);
            return;
        }

        // The target is an OfflinePlayer, so a player who is not online can still be shown; the
        // sender is the viewer.
        taskScheduler.runEntityTask(player, p -> profileGUI.open(player, target));
    }
}
