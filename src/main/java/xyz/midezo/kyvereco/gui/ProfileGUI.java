/*
 * Shows one player's profile as a chest inventory laid out from a YAML file, reusing HistoryGUI's
 * item loading, filler and item building. reload reads the size and items; open reads the target's
 * balance and pay toggle off the main thread, then builds the inventory on the viewer's scheduler,
 * filling each slotted item with the player, balance and receiving placeholders. Built inventories
 * are remembered in managedInventories so the click handler can cancel clicks there and act on a
 * close button.
 */
package xyz.midezo.kyvereco.gui;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.economy.EconomyManager;
import xyz.midezo.kyvereco.model.GuiItem;
import xyz.midezo.kyvereco.util.MessageManager;
import xyz.midezo.kyvereco.util.SoundManager;
import xyz.midezo.kyvereco.util.TaskScheduler;

public class ProfileGUI implements Listener {

    private final EconomyManager economyManager;

    private YamlConfiguration config;
    private final TaskScheduler taskScheduler;
    private final KyverEco plugin;
    private final File profileUIFile;
    private final SoundManager soundManager;

    private int size;
    private final Map<String, GuiItem> guiItems = new HashMap<>();
    /**
     * Used as a set of built profile inventories; weak keys let unused ones drop out, and the lock
     * covers adds from entity tasks and reads in the click handler.
     */
    private final Map<Inventory, Boolean> managedInventories = Collections.synchronizedMap(new WeakHashMap<>());

    public ProfileGUI(JavaPlugin plugin, EconomyManager economyManager, File profileUIFile) {
        this.plugin = (KyverEco) plugin;
        this.profileUIFile = profileUIFile;
        this.economyManager = economyManager;
        this.taskScheduler = this.plugin.getTaskScheduler();
        this.soundManager = this.plugin.getSoundManager();

        reload();

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void reload() {
        guiItems.clear();

        config = YamlConfiguration.loadConfiguration(profileUIFile);
        // Defaults to 27 slots, three rows; the same 9 to 54, multiple-of-9 rule applies.
        size = config.getInt("gui-size", 27);
        if (size % 9 != 0 || size < 9 || size > 54) {
            throw new IllegalArgumentException("Invalid GUI size. Must be multiple of 9 between 9 and 54");
        }
        HistoryGUI.loadGuiItems(config, guiItems);
    }

    public void open(Player viewer, OfflinePlayer target) {
        soundManager.playSound(viewer, "profile.open");

        // Balance and pay toggle are read off the main thread before any inventory work starts.
        taskScheduler.runTaskAsync(() -> {
            Map<String, String> placeholders = new HashMap<>();
            String targetName = Optional.ofNullable(target.getName()).orElse("Unknown");
            placeholders.put("player", targetName);
            placeholders.put("balance", economyManager.getBalanceFormatted(target.getUniqueId()));
            // The chosen text may carry & codes, which createItemStack colours after filling it
            // in.
            placeholders.put("receiving", economyManager.getPayToggle(target.getUniqueId())
                    ? config.getString("receiving-enabled", "&aYes")
                    : config.getString("receiving-disabled", "&cNo"));

            // Inventory work must run on the player's own scheduler
            taskScheduler.runEntityTask(viewer, p -> {
                Inventory inv = Bukkit.createInventory(null, size,
                        MessageManager.translateColors(config.getString("title", "&8Profile").replace("{player}", targetName)));
                managedInventories.put(inv, Boolean.TRUE);
                HistoryGUI.addFiller(inv, guiItems.get("filler"), size);

                // Every item with a slot inside the inventory is placed whatever its key,
                // overwriting the filler there.
                for (GuiItem guiItem : guiItems.values()) {
                    if (guiItem.slot() < 0 || guiItem.slot() >= size) {
                        continue;
                    }
                    ItemStack item = HistoryGUI.createItemStack(guiItem, placeholders);
                    // A player head shows the target's skin; other materials, or a head without
                    // skull meta, are placed as built.
                    if (item.getType() == Material.PLAYER_HEAD && item.getItemMeta() instanceof SkullMeta skullMeta) {
                        skullMeta.setOwningPlayer(target);
                        item.setItemMeta(skullMeta);
                    }
                    inv.setItem(guiItem.slot(), item);
                }
                viewer.openInventory(inv);
            });
        });
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;

        var topInventory = e.getView().getTopInventory();
        if (!managedInventories.containsKey(topInventory)) {
            return;
        }
        // Cancels every click while the profile is on top, including clicks in the player's own
        // inventory.
        e.setCancelled(true);

        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(topInventory)) {
            return;
        }

        for (GuiItem guiItem : guiItems.values()) {
            // Only an item whose action is close does anything; all other items are inert.
            if (guiItem.slot() == e.getSlot() && guiItem.action().equals("close")) {
                soundManager.playSound(player, "profile.close");
                taskScheduler.runEntityTask(player, p -> player.closeInventory());
                return;
            }
        }
    }
}
