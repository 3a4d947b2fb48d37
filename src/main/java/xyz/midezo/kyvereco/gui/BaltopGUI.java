/*
 * Shows a paged balance leaderboard as a chest inventory whose size, title, items and slots come
 * from a YAML file, and reacts to clicks in it. open reloads the cached list of balances
 * asynchronously when it is stale or empty. buildAndOpenInventory then clamps the page, records it
 * per player and builds the inventory on the player's scheduler. Inventories built here are
 * tracked in managedInventories, so the click and close handlers act only on them. In those
 * inventories, clicks on entry slots map to a rank and open that player's profile, and other slots
 * map to button actions by slot.
 */
package xyz.midezo.kyvereco.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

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
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.economy.EconomyManager;
import xyz.midezo.kyvereco.model.GuiItem;
import xyz.midezo.kyvereco.util.MessageManager;
import xyz.midezo.kyvereco.util.NumberFormatting;
import xyz.midezo.kyvereco.util.SoundManager;
import xyz.midezo.kyvereco.util.TaskScheduler;

public class BaltopGUI implements Listener {

    private final EconomyManager economyManager;

    private YamlConfiguration config;
    private final ProfileGUI profileGUI;
    private final TaskScheduler taskScheduler;
    private final KyverEco plugin;
    private final File baltopUIFile;
    private final SoundManager soundManager;

    private int size;
    /**
     * Last page shown to each player; a missing entry makes onInventoryClick ignore clicks after
     * cancelling them.
     */
    private final Map<UUID, Integer> playerPages = new ConcurrentHashMap<>();
    /**
     * Sorted by balance, highest first, so index 0 is rank 1. Every read and write of its contents
     * locks on this list, which is only cleared and refilled, never reassigned.
     */
    private List<Entry<UUID, Double>> topBalances = new ArrayList<>();
    /**
     * Keyed by the config item key; the code looks up "leaderboard-entry", "filler",
     * "previous-page", "next-page", "refresh" and "close" by name.
     */
    private final Map<String, GuiItem> guiItems = new HashMap<>();
    /**
     * Weak keys let an inventory drop out once nothing else references it, so closed views need no
     * explicit removal.
     */
    private final Map<Inventory, Boolean> managedInventories = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Zero makes the first open always fetch balances.
     */
    private long lastUpdateTime = 0;
    private long cacheDuration;

    public BaltopGUI(JavaPlugin plugin, EconomyManager economyManager, File baltopUIFile, ProfileGUI profileGUI) {
        this.plugin = (KyverEco) plugin;
        this.baltopUIFile = baltopUIFile;
        this.economyManager = economyManager;
        this.profileGUI = profileGUI;
        this.taskScheduler = this.plugin.getTaskScheduler();
        this.soundManager = this.plugin.getSoundManager();

        config = YamlConfiguration.loadConfiguration(baltopUIFile);
        size = config.getInt("gui-size", 54);
        validateGUISize();
        loadGuiItems();
        // Config gives seconds; the default 300 becomes 300000 ms.
        cacheDuration = config.getLong("cache-duration", 300L) * 1000L;

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Clearing pages and balances makes the next open fetch fresh data. guiItems is cleared before
     * validation, so if the new size is rejected the exception leaves it empty.
     */
    public void reload() {
        playerPages.clear();
        synchronized (topBalances) {
            topBalances.clear();
        }
        guiItems.clear();

        config = YamlConfiguration.loadConfiguration(baltopUIFile);
        size = config.getInt("gui-size", 54);
        validateGUISize();
        loadGuiItems();

        cacheDuration = config.getLong("cache-duration", 300L) * 1000L;
    }

    private void validateGUISize() {
        // Accepts only 9, 18, 27, 36, 45 or 54, the chest row sizes.
        if (size % 9 != 0 || size < 9 || size > 54) {
            throw new IllegalArgumentException("Invalid GUI size. Must be multiple of 9 between 9 and 54");
        }
    }

    private void loadGuiItems() {
        ConfigurationSection itemsSection = config.getConfigurationSection("items");
        if (itemsSection == null) return;

        // Only direct child sections are read; plain values under "items" are skipped.
        for (String key : itemsSection.getKeys(false)) {
            ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
            if (itemSection == null) continue;

            String materialName = itemSection.getString("material", "STONE");
            Material material;
            try {
                // Material.valueOf needs the exact enum constant name; an unknown name falls back
                // to STONE instead of failing the load.
                material = Material.valueOf(materialName);
            } catch (IllegalArgumentException e) {
                material = Material.STONE;
            }

            String nameTemplate = itemSection.getString("name", "");
            List<String> loreTemplate = itemSection.getStringList("lore");
            // -1 means no fixed slot: addButton skips such items and no clicked slot can match
            // them.
            int slot = itemSection.getInt("slot", -1);
            String slotRangeStr = itemSection.getString("slot-range", "");
            String action = itemSection.getString("action", "none");

            // A missing range gives {0, 0}, which still covers slot 0.
            int[] slotRange = parseRange(slotRangeStr);

            GuiItem guiItem = new GuiItem(key, material, nameTemplate, loreTemplate, slot, slotRange, action, itemSection);
            guiItems.put(key, guiItem);
        }

        // Filler
        ConfigurationSection fillerSection = config.getConfigurationSection("filler");
        if (fillerSection != null) {
            String materialName = fillerSection.getString("material", "GRAY_STAINED_GLASS_PANE");
            Material material;
            try {
                material = Material.valueOf(materialName);
            } catch (IllegalArgumentException e) {
                material = Material.GRAY_STAINED_GLASS_PANE;
            }
            String nameTemplate = fillerSection.getString("name", " ");
            List<String> loreTemplate = fillerSection.getStringList("lore");
            String slotRangeStr = fillerSection.getString("slot-range", "");
            String action = fillerSection.getString("action", "filler");

            int[] slotRange = parseRange(slotRangeStr);

            // The filler gets slot -1 so it is never treated as a clickable button.
            GuiItem guiItem = new GuiItem("filler", material, nameTemplate, loreTemplate, -1, slotRange, action, fillerSection);
            guiItems.put("filler", guiItem);
        }
    }

    public void open(Player player, int page) {
        soundManager.playSound(player, "baltop.open");

        // Refetches when the cache is older than cacheDuration or empty; with 300000 ms and a last
        // update 400000 ms ago, the async branch runs. The refresh action and reload empty the
        // list to force this.
        if (System.currentTimeMillis() - lastUpdateTime > cacheDuration || topBalances.isEmpty()) {
            // getAllBalances and the sort run off the main thread; buildAndOpenInventory then
            // hands the inventory work to the player's scheduler.
            taskScheduler.runTaskAsync(() -> {
                Map<UUID, Double> all = economyManager.getAllBalances();
                List<Entry<UUID, Double>> loadedBalances = new ArrayList<>(all.entrySet());
                loadedBalances.sort(Entry.<UUID, Double>comparingByValue().reversed());
                synchronized (topBalances) {
                    topBalances.clear();
                    topBalances.addAll(loadedBalances);
                    // The timestamp is set under the same lock as the list, so both change
                    // together.
                    lastUpdateTime = System.currentTimeMillis();
                }
                buildAndOpenInventory(player, page);
            });
        } else {
            buildAndOpenInventory(player, page);
        }
    }

    private void buildAndOpenInventory(Player player, int page) {
        UUID uuid = player.getUniqueId();
        int maxPages = calculateMaxPages();
        // Clamps the page into 1..maxPages, and to 1 when there are no pages; page 7 with 3 pages
        // becomes 3, and page 0 becomes 1.
        page = Math.max(1, Math.min(page, maxPages > 0 ? maxPages : 1));
        // Stored before the inventory exists so click handling already sees the new page.
        playerPages.put(uuid, page);

        String rawTitle = config.getString("title", "&8Balance Top {page}/{max-page}");
        Component title = MessageManager.translateColors(
            rawTitle.replace("{page}", String.valueOf(page))
                    .replace("{max-page}", String.valueOf(Math.max(1, maxPages)))
        );
        // Copy into an effectively final variable for use in the lambda.
        int finalPage = page;
        // Inventory work must run on the player's own scheduler
        this.taskScheduler.runEntityTask(player, p -> {
            Inventory inv = Bukkit.createInventory(null, size, title);
            // Registered before opening so that its clicks are recognized and cancelled.
            managedInventories.put(inv, Boolean.TRUE);
            // Filler goes first so buttons and entries overwrite it in the same slots.
            addFiller(inv);
            addButtons(inv, finalPage, maxPages);
            addEntries(inv, player, finalPage);
            player.openInventory(inv);
        });
    }

    private void loadTopBalances() {
        taskScheduler.runTaskAsync(() -> {
            Map<UUID, Double> all = economyManager.getAllBalances();
            List<Entry<UUID, Double>> loadedBalances = new ArrayList<>(all.entrySet());
            loadedBalances.sort(Entry.<UUID, Double>comparingByValue().reversed());
            
            synchronized (topBalances) {
                topBalances.clear();
                topBalances.addAll(loadedBalances);
                lastUpdateTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * Entries per page come from the entry slot range. A range of 10-43 gives 34, and 70 balances
     * give ceil(70 / 34) = 3 pages. The result is 0 with no entry item or no balances.
     */
    private int calculateMaxPages() {
        GuiItem entryItem = guiItems.get("leaderboard-entry");
        if (entryItem == null) return 0;

        int[] range = entryItem.slotRange();
        int perPage = range[1] - range[0] + 1;
        return topBalances.isEmpty() ? 0 : (int) Math.ceil((double) topBalances.size() / perPage);
    }

    private void addFiller(Inventory inv) {
        GuiItem fillerItem = guiItems.get("filler");
        if (fillerItem == null) return;

        ItemStack item = createItemStack(fillerItem, null, 0, 0);
        int[] r = fillerItem.slotRange();
        // Stops at the inventory size even if the configured range runs past it.
        for (int i = r[0]; i <= r[1] && i < size; i++) {
            inv.setItem(i, item);
        }
    }

    private void addButtons(Inventory inv, int page, int max) {
        // Previous appears only above page 1, and next only below the last page; with max 0, next
        // never appears.
        addButton(inv, "previous-page", page > 1);
        addButton(inv, "next-page", page < max);
        addButton(inv, "refresh", true);
        addButton(inv, "close", true);
    }

    private void addButton(Inventory inv, String key, boolean condition) {
        if (!condition) return;

        GuiItem guiItem = guiItems.get(key);
        // A button without a slot inside the inventory is skipped.
        if (guiItem == null || guiItem.slot() < 0 || guiItem.slot() >= size) {
            return;
        }

        ItemStack item = createItemStack(guiItem, null, 0, 0);
        inv.setItem(guiItem.slot(), item);
    }

    private void addEntries(Inventory inv, Player player, int page) {
        List<Entry<UUID, Double>> currentTopBalances;
        synchronized (topBalances) {
            // Works on a copy so rendering does not hold the lock.
            currentTopBalances = new ArrayList<>(topBalances);
        }
        if (currentTopBalances.isEmpty()) return;

        GuiItem entryItem = guiItems.get("leaderboard-entry");
        if (entryItem == null) return;

        int[] range = entryItem.slotRange();
        int perPage = range[1] - range[0] + 1;
        // Page 2 with 34 per page covers indexes 34 to 67, capped by the list size; entries fill
        // slots from range[0] onward and show rank i + 1.
        int start = (page - 1) * perPage;
        int end = Math.min(start + perPage, currentTopBalances.size());

        int slot = range[0];
        for (int i = start; i < end; i++) {
            Entry<UUID, Double> e = currentTopBalances.get(i);
            ItemStack itemStack = createEntry(entryItem, e.getKey(), e.getValue(), i + 1);
            inv.setItem(slot++, itemStack);
        }
    }

    private ItemStack createEntry(GuiItem entryItem, UUID id, double balance, int rank) {
        OfflinePlayer op = Bukkit.getOfflinePlayer(id);

        ItemStack item = createItemStack(entryItem, op, balance, rank);
        // The head owner is set only for players who have played before; otherwise the head keeps
        // its default look.
        if (item.getType() == Material.PLAYER_HEAD) {
            SkullMeta skullMeta = (SkullMeta) item.getItemMeta();
            if (skullMeta != null) {
                if (op.hasPlayedBefore()) {
                    skullMeta.setOwningPlayer(op);
                }
                item.setItemMeta(skullMeta);
            }
        }
        return item;
    }

    /**
     * A null player is passed for filler and buttons, so their placeholders stay unreplaced and
     * balance and rank are ignored.
     */
    private ItemStack createItemStack(GuiItem guiItem, OfflinePlayer player, double balance, int rank) {
        ItemStack item = new ItemStack(guiItem.material());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        String name = guiItem.nameTemplate();
        List<String> lore = new ArrayList<>(guiItem.loreTemplate());

        if (player != null) {
            // getName can return null for a UUID the server has never seen.
            String playerName = player.getName() != null ? player.getName() : "Unknown";
            
            name = name.replace("{player}", playerName)
                       .replace("{balance}", NumberFormatting.formatNum(balance))
                       .replace("{rank}", String.valueOf(rank));
            for (int i = 0; i < lore.size(); i++) {
                String l = lore.get(i);
                l = l.replace("{player}", playerName)
                     .replace("{balance}", NumberFormatting.formatNum(balance))
                     .replace("{rank}", String.valueOf(rank));
                // PlaceholderAPI runs only when that plugin is installed and the player is online,
                // after the built-in placeholders are replaced.
                if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null && player.isOnline()) {
                    l = PlaceholderAPI.setPlaceholders(player, l);
                }
                lore.set(i, l);
            }
            
            if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null && player.isOnline()) {
                name = PlaceholderAPI.setPlaceholders(player, name);
            }
        }

        meta.displayName(MessageManager.translateColors(name));

        List<Component> compLore = new ArrayList<>();
        for (String line : lore) {
            compLore.add(MessageManager.translateColors(line));
        }
        meta.lore(compLore);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * "5" gives {5, 5} and "10-43" gives {10, 43}. "-5" splits to an empty first part, whose parse
     * throws and yields {0, 0}, as does any non-numeric text.
     */
    private int[] parseRange(String s) {
        if (s == null || s.isEmpty()) return new int[]{0, 0};
        
        String[] p = s.split("-");
        try {
            return new int[]{Integer.parseInt(p[0]), p.length > 1 ? Integer.parseInt(p[1]) : Integer.parseInt(p[0])};
        } catch (NumberFormatException ex) {
            return new int[]{0, 0};
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;

        var clickedInventory = e.getClickedInventory();
        var topInventory = e.getView().getTopInventory();

        // Clicks in the player's own inventory area are left alone and not cancelled.
        if (clickedInventory == null || !clickedInventory.equals(topInventory)) {
            return;
        }

        if (!managedInventories.containsKey(topInventory)) {
            return;
        }
        // Cancelled for every slot so no item can be taken from a managed inventory.
        e.setCancelled(true);
        
        if (!playerPages.containsKey(player.getUniqueId())) {
            return;
        }

        int slot = e.getSlot();
        int currentPage = playerPages.getOrDefault(player.getUniqueId(), 1);

        GuiItem entryItem = guiItems.get("leaderboard-entry");
        if (entryItem != null) {
            int[] entryRange = entryItem.slotRange();
            // The entry range is checked before buttons, so a button placed inside that range
            // behaves as an entry slot.
            if (slot >= entryRange[0] && slot <= entryRange[1]) {
                handleEntryClick(player, currentPage, slot, entryRange[0]);
                return;
            }
        }

        // Takes the first item whose slot matches; HashMap order decides which one wins if two
        // items share a slot.
        for (GuiItem guiItem : guiItems.values()) {
            if (guiItem.slot() == slot) { 
                handleButtonAction(player, guiItem.action(), currentPage);
                return;
            }
        }
    }

    private void handleEntryClick(Player player, int currentPage, int slot, int startSlot) {
        int perPage = guiItems.get("leaderboard-entry").slotRange()[1] - startSlot + 1;
        int start = (currentPage - 1) * perPage;
        // Page 2 with 34 per page and a start slot of 10: a click on slot 12 gives index 34 + 2 =
        // 36, which is rank 37.
        int clickedIndex = start + (slot - startSlot);
        
        List<Entry<UUID, Double>> currentTopBalances;
        synchronized (topBalances) {
            currentTopBalances = new ArrayList<>(topBalances);
        }

        // Clicking an empty entry slot past the last balance plays the fail sound.
        if (clickedIndex >= 0 && clickedIndex < currentTopBalances.size()) {
            UUID targetUUID = currentTopBalances.get(clickedIndex).getKey();
            OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(targetUUID);
            soundManager.playSound(player, "baltop.open");
            
            // Closing and opening the profile run on the player's scheduler, in that order.
            this.taskScheduler.runEntityTask(player, p -> {
                player.closeInventory();
                if (profileGUI != null) {
                    profileGUI.open(player, targetPlayer);
                }
            });
        } else {
            soundManager.playSound(player, "baltop.fail");
        }
    }

    private void handleButtonAction(Player player, String action, int currentPage) {
        if (action.equals("previous-page")) {
            if (currentPage > 1) {
                soundManager.playSound(player, "baltop.previous_page");
                buildAndOpenInventory(player, currentPage - 1);
            } else {
                soundManager.playSound(player, "baltop.fail");
            }
        } else if (action.equals("next-page")) {
            int maxPages = calculateMaxPages();
            if (currentPage < maxPages) {
                soundManager.playSound(player, "baltop.next_page");
                buildAndOpenInventory(player, currentPage + 1);
            } else {
                soundManager.playSound(player, "baltop.fail");
            }
        } else if (action.equals("refresh")) {
            soundManager.playSound(player, "baltop.refresh");
            // A zero timestamp and an empty list make open fetch balances again before redrawing.
            lastUpdateTime = 0;
            synchronized (topBalances) {
                topBalances.clear();
            }
            open(player, currentPage);
        } else if (action.equals("close")) {
            soundManager.playSound(player, "baltop.close");
            this.taskScheduler.runEntityTask(player, p -> player.closeInventory());
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player player)) return;

        Inventory closedInventory = e.getInventory();
        
        // Closing any other inventory drops the stored page at once.
        if (!managedInventories.containsKey(closedInventory)) {
            playerPages.remove(player.getUniqueId());
            return;
        }

        // Delay so that switching between pages does not drop the player's page state
        taskScheduler.runTaskLater(() -> {
            // After the delay, the page is kept only if the player is now viewing another managed
            // inventory, such as the next page.
            if (player.isOnline()) {
                Inventory currentInv = player.getOpenInventory().getTopInventory();
                if (!managedInventories.containsKey(currentInv)) {
                    playerPages.remove(player.getUniqueId());
                }
            } else {
                playerPages.remove(player.getUniqueId());
            }
        }, 2L);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        // Clears any page left over from an earlier session.
        playerPages.remove(e.getPlayer().getUniqueId());
    }

}
