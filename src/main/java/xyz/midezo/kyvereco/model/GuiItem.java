package xyz.midezo.kyvereco.model;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * An item of a GUI file: a single slot or a range of slots, with an action for buttons.
 */
public record GuiItem(String key, Material material, String nameTemplate, List<String> loreTemplate, int slot,
        int[] slotRange, String action, ConfigurationSection section) {
}
