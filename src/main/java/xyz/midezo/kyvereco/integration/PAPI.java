/*
 * Registers under the kyvereco identifier with PlaceholderAPI and answers only the balance
 * placeholder, formatted by EconomyManager.
 */
package xyz.midezo.kyvereco.integration;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.economy.EconomyManager;

/**
 * PlaceholderAPI expansion: %kyvereco_balance% gives the player's formatted balance.
 */
public class PAPI extends PlaceholderExpansion {

    private final EconomyManager economyManager;

    public PAPI(EconomyManager economyManager) {
        this.economyManager = economyManager;
    }

    @Override
    public String getIdentifier() {
        return "kyvereco";
    }

    @Override
    public String getAuthor() {
        return "Midezo";
    }

    @Override
    public String getVersion() {
        // Taken from the plugin's description each time PlaceholderAPI asks.
        return KyverEco.getInstance().getDescription().getVersion();
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // The parameter matches in any case, so %kyvereco_BALANCE% works too; no player or any
        // other parameter returns null.
        if (player != null && params.equalsIgnoreCase("balance")) {
            return economyManager.getBalanceFormatted(player.getUniqueId());
        }
        return null;
    }
}
