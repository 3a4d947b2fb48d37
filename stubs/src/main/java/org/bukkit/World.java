// Stand-in for Paper's World, a type Lamp names.
package org.bukkit;

public interface World {}
