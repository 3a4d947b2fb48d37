// Stand-in for Folia's AsyncScheduler (a type only).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
  ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
}
