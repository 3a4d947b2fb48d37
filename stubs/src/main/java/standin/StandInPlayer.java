// Stand-in for Paper's online player, CraftPlayer, written for KyverEco's stand-in server.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.*;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;
import org.bukkit.permissions.Permission;

// Prints what the player receives: chat, action bars, sounds, inventories.
public final class StandInPlayer extends StandInServer.Offline implements Player {
  public final Set<String> metadata = ConcurrentHashMap.newKeySet(); // keys hasMetadata finds, e.g. "vanished"
  volatile boolean op, invisible;
  volatile InventoryView open; // null when only the player's own inventory is open
  private final InventoryView crafting = view(new StandInServer.Inv(Component.empty(), new ItemStack[5]));

  StandInPlayer(StandInServer server, UUID id, String name) { super(server, id, name); }

  private InventoryView view(Inventory top) {
    return new InventoryView() {
      public Inventory getTopInventory() { return top; }
      public HumanEntity getPlayer() { return StandInPlayer.this; }
    };
  }

  private void print(String tag, String text) { server.print("[" + name + tag + "] ", text); }

  public void sendMessage(String message) { print("", StandInServer.plain(message)); }
  @SuppressWarnings("deprecation")
  public void sendMessage(Identity source, Component message, MessageType type) { print("", StandInServer.plain(message)); }
  public void sendActionBar(Component message) { print(" actionbar", StandInServer.plain(message)); }
  public void playSound(Sound s) { print(" sound", s.name().asString() + " " + s.volume() + " " + s.pitch()); }
  /**
   * An op holds every node here; on Paper an op still lacks nodes declared with default false or
   * not op.
   */
  public boolean hasPermission(String node) { return op || server.grantsEveryone(node); }
  public boolean hasPermission(Permission permission) { return hasPermission(permission.getName()); }
  public InventoryView getOpenInventory() { return open == null ? crafting : open; }
  /**
   * Throws here, while Paper's players return a working entity scheduler.
   */
  public EntityScheduler getScheduler() { throw new UnsupportedOperationException("Folia only"); }
  public boolean isInvisible() { return invisible; }
  public void setInvisible(boolean invisible) { this.invisible = invisible; }
  public boolean hasMetadata(String key) { return metadata.contains(key); }

  // Closes the open one first; prints the title and each filled slot: material | name | lore lines [| owner=].
  public InventoryView openInventory(Inventory inventory) {
    closeInventory();
    StandInServer.Inv inv = (StandInServer.Inv) inventory;
    open = view(inv);
    print(" inventory", StandInServer.plain(inv.title()));
    for (int i = 0; i < inv.getSize(); i++) {
      if (inv.getItem(i) == null) continue;
      ItemMeta m = inv.getItem(i).getItemMeta();
      StringBuilder line = new StringBuilder(inv.getItem(i).getType() + " | " + (m.displayName() == null ? "" : StandInServer.plain(m.displayName())));
      if (m.lore() != null) m.lore().forEach(c -> line.append(" | ").append(StandInServer.plain(c)));
      if (m instanceof SkullMeta s && s.getOwningPlayer() != null) line.append(" | owner=").append(s.getOwningPlayer().getName());
      print(" slot " + i, line.toString());
    }
    return open;
  }

  public void closeInventory() {
    InventoryView closed = open;
    if (closed == null) return;
    open = null;
    server.print("[" + name + " inventory closed]", "");
    server.fire(new InventoryCloseEvent(closed));
  }
}
