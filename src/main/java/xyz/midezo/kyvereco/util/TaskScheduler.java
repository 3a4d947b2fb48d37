/*
 * Gives the plug-in one set of scheduling calls. When the flag passed in says Folia, they go to
 * Folia's global region, async and entity schedulers; otherwise they go to the Bukkit scheduler.
 * The flag is fixed at construction, so every call on one instance takes the same branch. Delays
 * and periods are in ticks on both paths.
 */
package xyz.midezo.kyvereco.util;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks on Folia's region schedulers when on Folia, on the Bukkit scheduler otherwise.
 */
public class TaskScheduler {

    private final JavaPlugin plugin;
    private final boolean isFolia;

    public TaskScheduler(JavaPlugin plugin, boolean isFolia) {
        this.plugin = plugin;
        this.isFolia = isFolia;
    }

    public void runTask(Runnable task) {
        if (isFolia) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public void runTaskAsync(Runnable task) {
        if (isFolia) {
            // Folia's schedulers hand a ScheduledTask to a Consumer, so the Runnable is wrapped
            // and that handle is dropped.
            Bukkit.getAsyncScheduler().runNow(plugin, scheduledTask -> task.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    public void runTaskLater(Runnable task, long delayTicks) {
        if (isFolia) {
            // Folia refuses delays below one tick
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduledTask -> task.run(), Math.max(1L, delayTicks));
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }

    public void runTaskTimer(Runnable task, long delayTicks, long periodTicks) {
        if (isFolia) {
            // Only the first delay is raised to one tick; the period is passed on as given.
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduledTask -> task.run(),
                    Math.max(1L, delayTicks), periodTicks);
        } else {
            Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        }
    }

    public void runEntityTask(Player player, Consumer<Player> task) {
        if (isFolia) {
            // Runs on the player's own scheduler; with a null retired callback, nothing runs if
            // the player is removed before the task starts.
            player.getScheduler().run(plugin, scheduledTask -> task.accept(player), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> task.accept(player));
        }
    }
}
