/*
 * Looks up a sound by key in sounds.yml from the plug-in's data folder and plays it to one player
 * on the master source. Volume and pitch default to 1.0 when the section leaves them out. The file
 * is read in the constructor and again on each reload call, so edits take effect only after a
 * reload.
 */
package xyz.midezo.kyvereco.util;

import java.io.File;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import xyz.midezo.kyvereco.KyverEco;

/**
 * Plays the sounds of sounds.yml: each key has a name, a volume and a pitch.
 */
public class SoundManager {

    private YamlConfiguration sounds;

    public SoundManager() {
        reload();
    }

    public void reload() {
        this.sounds = YamlConfiguration.loadConfiguration(new File(KyverEco.getInstance().getDataFolder(), "sounds.yml"));
    }

    public void playSound(Player player, String key) {
        ConfigurationSection section = sounds.getConfigurationSection(key);
        // A missing section or a section without a name plays nothing instead of failing.
        if (section == null || section.getString("name") == null) {
            return;
        }
        player.playSound(Sound.sound(Key.key(section.getString("name")), Sound.Source.MASTER,
                (float) section.getDouble("volume", 1.0), (float) section.getDouble("pitch", 1.0)));
    }
}
