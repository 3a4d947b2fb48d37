/*
 * Shows one player's transaction history as a paged chest inventory laid out from a YAML file, and
 * handles its page and close buttons. reload reads the size and items; openOther records which
 * player a viewer is looking at, then buildAndOpenInventory loads and sorts the rows off the main
 * thread and fills a new inventory on the viewer's own scheduler. Each built inventory goes into
 * managedInventories, which the click and close handlers use to recognise their views, while
 * viewedPlayers and playerPages carry each viewer's target and page between rebuilds. The static
 * helpers also build ProfileGUI.
 */
package xyz.midezo.kyvereco.gui;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.economy.EconomyManager;
import xyz.midezo.kyvereco.model.GuiItem;
import xyz.midezo.kyvereco.model.TransactionID;
import xyz.midezo.kyvereco.model.TransactionType;
import xyz.midezo.kyvereco.util.MessageManager;
import xyz.midezo.kyvereco.util.NumberFormatting;
import xyz.midezo.kyvereco.util.SoundManager;
import xyz.midezo.kyvereco.util.TaskScheduler;

public class HistoryGUI implements Listener {

    /**
     * Sender or receiver id that history rows show as "Console" instead of looking up a player
     * name.
     */
    private static final UUID CONSOLE_UUID = new UUID(0, 0);

    private final EconomyManager economyManager;

    private YamlConfiguration config;
    private final TaskScheduler taskScheduler;
    private final KyverEco plugin;
    private final File historyUIFile;
    private final SoundManager soundManager;

    private int size;
    // Viewer -> whose history they are looking at, and on which page
    private final Map<UUID, UUID> viewedPlayers = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> playerPages = new ConcurrentHashMap<>();
    /**
     * Keyed by each name under "items", plus "filler"; buttons are placed by key (previous-page,
     * next-page, close, transaction-entry), but clicks are matched by each item's action.
     */
    private final Map<String, GuiItem> guiItems = new HashMap<>();
    /**
     * Used as a set of the inventories this GUI built; weak keys let an inventory drop out once
     * nothing refers to it, and the lock covers adds from entity tasks and reads from event
     * handlers.
     */
    private final Map<Inventory, Boolean> managedInventories = Collections.synchronizedMap(new WeakHashMap<>());

    public HistoryGUI(JavaPlugin plugin, EconomyManager economyManager, File historyUIFile) {
        this.plugin = (KyverEco) plugin;
        this.historyUIFile = historyUIFile;
        this.economyManager = economyManager;
        this.taskScheduler = this.plugin.getTaskScheduler();
        this.soundManager = this.plugin.getSoundManager();

        // Loading comes before listener registration, so an invalid size throws out of the
        // constructor and no handler is registered.
        reload();

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void reload() {
        playerPages.clear();
        viewedPlayers.clear();
        guiItems.clear();

        config = YamlConfiguration.loadConfiguration(historyUIFile);
        size = config.getInt("gui-size", 54);
        if (size % 9 != 0 || size < 9 || size > 54) {
            throw new IllegalArgumentException("Invalid GUI size. Must be multiple of 9 between 9 and 54");
        }
        loadGuiItems(config, guiItems);
    }

    /**
     * Shared with ProfileGUI; a key under items whose value is not a section is skipped, and
     * filler is optional and read even without an items section.
     */
    static void loadGuiItems(YamlConfiguration config, Map<String, GuiItem> guiItems) {
        ConfigurationSection itemsSection = config.getConfigurationSection("items");
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
                if (itemSection != null) {
                    guiItems.put(key, loadGuiItem(key, itemSection, "STONE", "none"));
                }
            }
        }

        ConfigurationSection fillerSection = config.getConfigurationSection("filler");
        if (fillerSection != null) {
            guiItems.put("filler", loadGuiItem("filler", fillerSection, "GRAY_STAINED_GLASS_PANE", "filler"));
        }
    }

    private static GuiItem loadGuiItem(String key, ConfigurationSection section, String defaultMaterial, String defaultAction) {
        Material material;
        try {
            material = Material.valueOf(section.getString("material", defaultMaterial));
        } catch (IllegalArgumentException e) {
            material = Material.valueOf(defaultMaterial);
        }

        int[] slotRange = { 0, 0 };
        // Trace: "10-43" gives {10, 43} and "5" gives {5, 5}; a missing range splits into one
        // empty string, parseInt throws, and {0, 0} stays.
        String[] range = section.getString("slot-range", "").split("-");
        try {
            slotRange = new int[] { Integer.parseInt(range[0]), Integer.parseInt(range[range.length - 1]) };
        } catch (NumberFormatException e) {
            // No range: a single slot
        }

        // Slot defaults to -1, which addButton and ProfileGUI skip as unplaced and which no
        // clicked slot can match.
        return new GuiItem(key, material, section.getString("name", " "), section.getStringList("lore"),
                section.getInt("slot", -1), slotRange, section.getString("action", defaultAction), section);
    }

    /**
     * Placeholders are filled before colour codes are read, so a value may carry its own & codes,
     * such as the receiving text in ProfileGUI; a material without item meta is returned plain.
     */
    static ItemStack createItemStack(GuiItem guiItem, Map<String, String> placeholders) {
        ItemStack item = new ItemStack(guiItem.material());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(MessageManager.translateColors(replace(guiItem.nameTemplate(), placeholders)));
        List<Component> lore = new ArrayList<>();
        for (String line : guiItem.loreTemplate()) {
            lore.add(MessageManager.translateColors(replace(line, placeholders)));
        }
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private static String replace(String text, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return text;
    }

    /**
     * Runs before buttons and entries so they overwrite it; covers r[0] through r[1] inclusive
     * within the inventory, so with no slot-range only slot 0 is filled.
     */
    static void addFiller(Inventory inv, GuiItem fillerItem, int size) {
        if (fillerItem == null) return;

        ItemStack item = createItemStack(fillerItem, Map.of());
        int[] r = fillerItem.slotRange();
        for (int i = r[0]; i <= r[1] && i < size; i++) {
            inv.setItem(i, item);
        }
    }

    public void open(Player player) {
        openOther(player, player);
    }

    public void openOther(Player viewer, OfflinePlayer target) {
        soundManager.playSound(viewer, "history.open");
        // Recorded before building so refreshTransactions and the click handler can find the
        // target; every open starts at page 1.
        viewedPlayers.put(viewer.getUniqueId(), target.getUniqueId());
        buildAndOpenInventory(viewer, target.getUniqueId(), 1);
    }

    /**
     * Shows a new transaction to everyone whose open history concerns that player.
     */
    public void refreshTransactions(UUID playerId) {
        // Offline viewers are skipped; each matching viewer is rebuilt on the page they last saw,
        // which buildAndOpenInventory clamps if fewer pages remain.
        for (Map.Entry<UUID, UUID> entry : viewedPlayers.entrySet()) {
            Player viewer = Bukkit.getPlayer(entry.getKey());
            if (viewer != null && entry.getValue().equals(playerId)) {
                buildAndOpenInventory(viewer, playerId, playerPages.getOrDefault(viewer.getUniqueId(), 1));
            }
        }
    }

    private void buildAndOpenInventory(Player viewer, UUID targetId, int page) {
        // History is read off the main thread; the inventory is built afterwards in an entity
        // task, so the viewer sees the GUI only once both steps finish.
        taskScheduler.runTaskAsync(() -> {
            List<TransactionID> transactions = getHistory(targetId);
            GuiItem entryItem = guiItems.get("transaction-entry");
            // Rows per page equal the entry's slot range size: 10-43 gives 34; with no
            // transaction-entry item perPage is 1 and no rows are drawn.
            int perPage = entryItem == null ? 1 : entryItem.slotRange()[1] - entryItem.slotRange()[0] + 1;
            // Example: 70 rows at 34 per page gives ceil(2.06) = 3; no rows still gives one page.
            int maxPages = Math.max(1, (int) Math.ceil((double) transactions.size() / perPage));
            // Clamps requests from the buttons or a refresh: page 0 becomes 1, and page 5 of 3
            // becomes 3.
            int finalPage = Math.max(1, Math.min(page, maxPages));
            playerPages.put(viewer.getUniqueId(), finalPage);

            String targetName = Optional.ofNullable(Bukkit.getOfflinePlayer(targetId).getName()).orElse("Unknown");
            Component title = MessageManager.translateColors(config.getString("title", "&8History {page}/{max-page}")
                    .replace("{player}", targetName)
                    .replace("{page}", String.valueOf(finalPage))
                    .replace("{max-page}", String.valueOf(maxPages)));

            // Inventory work must run on the player's own scheduler
            taskScheduler.runEntityTask(viewer, p -> {
                Inventory inv = Bukkit.createInventory(null, size, title);
                managedInventories.put(inv, Boolean.TRUE);
                addFiller(inv, guiItems.get("filler"), size);
                // Previous appears only past page 1 and next only before the last page; the click
                // handler ignores empty slots, so a hidden button does nothing.
                addButton(inv, "previous-page", finalPage > 1);
                addButton(inv, "next-page", finalPage < maxPages);
                addButton(inv, "close", true);
                if (entryItem != null) {
                    addEntries(inv, entryItem, transactions, (finalPage - 1) * perPage);
                }
                viewer.openInventory(inv);
            });
        });
    }

    // The rows that concern the player, newest first: what they sent, and what they received
    private List<TransactionID> getHistory(UUID playerId) {
        List<TransactionID> history = new ArrayList<>();
        List<TransactionID> transactions = economyManager.getTransactionHistory(playerId);
        for (TransactionID transaction : transactions == null ? List.<TransactionID>of() : transactions) {
            boolean sent = transaction.getTransactionType() == TransactionType.SENT;
            // A SENT row belongs to its sender and any other type to its receiver; rows where the
            // player is on the other side are left out.
            if (sent ? transaction.getSender().equals(playerId) : transaction.getReceiver().equals(playerId)) {
                history.add(transaction);
            }
        }
        history.sort(Comparator.comparing(TransactionID::getTimestamp).reversed());
        return history;
    }

    private void addButton(Inventory inv, String key, boolean condition) {
        GuiItem guiItem = guiItems.get(key);
        // A button is left out when hidden, not configured, or outside the inventory, e.g. slot 54
        // in a 54-slot GUI.
        if (!condition || guiItem == null || guiItem.slot() < 0 || guiItem.slot() >= size) {
            return;
        }
        inv.setItem(guiItem.slot(), createItemStack(guiItem, Map.of()));
    }

    private void addEntries(Inventory inv, GuiItem entryItem, List<TransactionID> transactions, int start) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(config.getString("date-format", "yyyy-MM-dd HH:mm"));
        int[] range = entryItem.slotRange();
        // Stops at whichever comes first: the end of the slot range, the last row, or the last
        // inventory slot; page 2 at 34 per page starts at row 34.
        for (int slot = range[0], i = start; slot <= range[1] && i < transactions.size() && slot < size; slot++, i++) {
            TransactionID transaction = transactions.get(i);
            UUID otherId = transaction.getTransactionType() == TransactionType.SENT
                    ? transaction.getReceiver() : transaction.getSender();
            String otherName = otherId.equals(CONSOLE_UUID) ? "Console"
                    : Optional.ofNullable(Bukkit.getOfflinePlayer(otherId).getName()).orElse("Unknown");

            Map<String, String> placeholders = new HashMap<>();
            // type-names.<TYPE> in the file renames each type; without it the enum name, such as
            // ADMIN_RECEIVED, is shown.
            placeholders.put("type", config.getString("type-names." + transaction.getTransactionType().name(),
                    transaction.getTransactionType().name()));
            placeholders.put("amount", NumberFormatting.formatNum(transaction.getAmount()));
            placeholders.put("player", otherName);
            placeholders.put("date", dateFormat.format(transaction.getTimestamp()));
            placeholders.put("id", transaction.getTransactionID());
            inv.setItem(slot, createItemStack(entryItem, placeholders));
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;

        var topInventory = e.getView().getTopInventory();
        if (!managedInventories.containsKey(topInventory)) {
            return;
        }
        // Cancelled before the clicked inventory is checked, so clicks in the player's own
        // inventory are blocked too while the history is on top.
        e.setCancelled(true);

        UUID targetId = viewedPlayers.get(player.getUniqueId());
        if (targetId == null || e.getClickedInventory() == null || !e.getClickedInventory().equals(topInventory)) {
            return;
        }

        int currentPage = playerPages.getOrDefault(player.getUniqueId(), 1);
        for (GuiItem guiItem : guiItems.values()) {
            // The slot must match and still hold an item, so a button hidden on this page, or the
            // filler left at slot -1, never acts.
            if (guiItem.slot() != e.getSlot() || topInventory.getItem(e.getSlot()) == null) {
                continue;
            }
            // The action string, not the item key, decides; any other action falls through and
            // still ends the search.
            switch (guiItem.action()) {
                case "previous-page" -> {
                    soundManager.playSound(player, "history.previous_page");
                    // buildAndOpenInventory clamps the requested page, so going below 1 or past
                    // the last page lands on a valid page.
                    buildAndOpenInventory(player, targetId, currentPage - 1);
                }
                case "next-page" -> {
                    soundManager.playSound(player, "history.next_page");
                    buildAndOpenInventory(player, targetId, currentPage + 1);
                }
                case "close" -> {
                    soundManager.playSound(player, "history.close");
                    taskScheduler.runEntityTask(player, p -> player.closeInventory());
                }
                default -> {
                }
            }
            return;
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player player) || !managedInventories.containsKey(e.getInventory())) {
            return;
        }

        // Delay so that switching between pages does not drop the player's state
        taskScheduler.runTaskLater(() -> {
            // Two ticks later a viewer who opened another page is looking at a newly built managed
            // inventory and keeps their state; one who logged out or left the GUI loses it.
            if (!player.isOnline() || !managedInventories.containsKey(player.getOpenInventory().getTopInventory())) {
                viewedPlayers.remove(player.getUniqueId());
                playerPages.remove(player.getUniqueId());
            }
        }, 2L);
    }
}
