// Stand-in for Folia's ScheduledTask (a type only).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {}
