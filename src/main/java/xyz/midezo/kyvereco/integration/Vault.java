/*
 * Adapts EconomyManager to Vault's Economy interface, checking each withdrawal or deposit and
 * reporting the outcome as an EconomyResponse.
 */
package xyz.midezo.kyvereco.integration;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

import xyz.midezo.kyvereco.KyverEco;
import xyz.midezo.kyvereco.economy.EconomyManager;

/**
 * KyverEco's balances as Vault's Economy service, for other plugins.
 */
public class Vault implements Economy {

    private final EconomyManager economyManager;

    public Vault(KyverEco plugin, EconomyManager economyManager) {
        this.economyManager = economyManager;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return economyManager.getBalance(player.getUniqueId());
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return economyManager.hasBalance(player.getUniqueId(), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        // A negative amount is refused before any balance check; zero is not refused here.
        if (amount < 0) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot withdraw a negative amount");
        }
        // Funds are checked first, so subtractBalance runs only when has reports enough.
        if (!has(player, amount)) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Insufficient funds");
        }
        economyManager.subtractBalance(player.getUniqueId(), amount);
        // Success reports the amount moved and the balance read after the change; each failure
        // reports 0 moved and the unchanged balance.
        return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot deposit a negative amount");
        }
        economyManager.addBalance(player.getUniqueId(), amount);
        return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
    }
}
