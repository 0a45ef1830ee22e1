/*
 * Implements Vault's Economy interface on top of the plugin's own balance methods, so other
 * plugins can read and change balances. Every overload that takes a name, a world or both funnels
 * into the OfflinePlayer form: names are looked up through getOfflinePlayerFast and world
 * arguments are dropped. Withdraw and deposit read the balance, check the amount and write the new
 * balance, and return Vault responses in which a failure carries a reason and the unchanged
 * balance. All bank operations answer NOT_IMPLEMENTED.
 */
package vrx.utils;

import java.util.Collections;
import java.util.List;

import org.bukkit.OfflinePlayer;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import vrx.economy;

/**
 * The economy other plugins reach through Vault, on this plugin's balances. Worlds share one balance,
 * names are resolved like the commands resolve them, and banks are not supported.
 */
public class VaultProvider implements Economy {
    private final economy plugin;

    public VaultProvider(economy plugin) {
        this.plugin = plugin;
    }

    /**
     * Follows the plugin's own enabled state, so Vault sees the economy as disabled whenever the
     * plugin is.
     */
    @Override public boolean isEnabled() { return plugin.isEnabled(); }
    @Override public String getName() { return plugin.getName(); }
    @Override public boolean hasBankSupport() { return false; }
    /**
     * Callers are told two decimal places, while the amounts themselves stay plain doubles.
     */
    @Override public int fractionalDigits() { return 2; }
    @Override public String format(double amount) { return plugin.formatCurrency(amount); }
    /**
     * Read from the loaded config on every call, so a change to those keys shows up at once.
     */
    @Override public String currencyNamePlural() { return plugin.getConfig().getString("currency.plural", "Dollars"); }
    @Override public String currencyNameSingular() { return plugin.getConfig().getString("currency.singular", "Dollar"); }

    // Every known player has an account: without a stored balance it holds the starting balance.
    @Override public boolean hasAccount(OfflinePlayer player) { return player != null; }
    /**
     * Nothing is created here, and true only confirms that a player was given.
     */
    @Override public boolean createPlayerAccount(OfflinePlayer player) { return player != null; }
    /**
     * A null player, such as a name that could not be resolved, reads as a balance of 0.
     */
    @Override public double getBalance(OfflinePlayer player) { return player == null ? 0 : plugin.getBalance(player); }
    @Override public boolean has(OfflinePlayer player, double amount) { return player != null && plugin.hasEnough(player, amount); }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (player == null) return failure(amount, 0, "Unknown player");
        // The balance is read before the checks, so that failures can report it.
        double balance = plugin.getBalance(player);
        if (amount < 0) return failure(amount, balance, "Cannot withdraw a negative amount");
        // The negated >= also sends a NaN amount here as insufficient funds, since NaN fails every
        // comparison. For example, with a balance of 50, an amount of 80 fails, and an amount of
        // 50 succeeds and leaves 0.
        if (!(balance >= amount)) return failure(amount, balance, "Insufficient funds");
        plugin.setBalance(player, balance - amount);
        // The response carries the amount and the new balance; withdrawing 30 from 100 reports 70.
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (player == null) return failure(amount, 0, "Unknown player");
        double balance = plugin.getBalance(player);
        // Negated for the same reason, so both NaN and negative amounts are refused, while 0 is
        // allowed and changes nothing.
        if (!(amount >= 0)) return failure(amount, balance, "Cannot deposit a negative amount");
        plugin.setBalance(player, balance + amount);
        // Depositing 25 onto 100 writes and reports 125.
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }

    /**
     * A failure keeps the requested amount and the balance as it stood.
     */
    private EconomyResponse failure(double amount, double balance, String reason) {
        return new EconomyResponse(amount, balance, ResponseType.FAILURE, reason);
    }

    /**
     * Null when the name cannot be resolved, and the overloads below then treat the player as
     * unknown.
     */
    private OfflinePlayer byName(String name) {
        return plugin.getOfflinePlayerFast(name);
    }

    @Override public boolean hasAccount(String playerName) { return hasAccount(byName(playerName)); }
    /**
     * worldName is never read, so the call behaves exactly like the form without a world.
     */
    @Override public boolean hasAccount(String playerName, String worldName) { return hasAccount(byName(playerName)); }
    @Override public boolean hasAccount(OfflinePlayer player, String worldName) { return hasAccount(player); }
    @Override public double getBalance(String playerName) { return getBalance(byName(playerName)); }
    @Override public double getBalance(String playerName, String world) { return getBalance(byName(playerName)); }
    @Override public double getBalance(OfflinePlayer player, String world) { return getBalance(player); }
    @Override public boolean has(String playerName, double amount) { return has(byName(playerName), amount); }
    @Override public boolean has(String playerName, String worldName, double amount) { return has(byName(playerName), amount); }
    @Override public boolean has(OfflinePlayer player, String worldName, double amount) { return has(player, amount); }
    @Override public EconomyResponse withdrawPlayer(String playerName, double amount) { return withdrawPlayer(byName(playerName), amount); }
    @Override public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) { return withdrawPlayer(byName(playerName), amount); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) { return withdrawPlayer(player, amount); }
    @Override public EconomyResponse depositPlayer(String playerName, double amount) { return depositPlayer(byName(playerName), amount); }
    @Override public EconomyResponse depositPlayer(String playerName, String worldName, double amount) { return depositPlayer(byName(playerName), amount); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) { return depositPlayer(player, amount); }
    @Override public boolean createPlayerAccount(String playerName) { return createPlayerAccount(byName(playerName)); }
    @Override public boolean createPlayerAccount(String playerName, String worldName) { return createPlayerAccount(byName(playerName)); }
    @Override public boolean createPlayerAccount(OfflinePlayer player, String worldName) { return createPlayerAccount(player); }

    /**
     * Amount and balance are both 0, since there is no bank to report on.
     */
    private EconomyResponse noBanks() {
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED, "Banks are not supported");
    }

    @Override public EconomyResponse createBank(String name, String player) { return noBanks(); }
    @Override public EconomyResponse createBank(String name, OfflinePlayer player) { return noBanks(); }
    @Override public EconomyResponse deleteBank(String name) { return noBanks(); }
    @Override public EconomyResponse bankBalance(String name) { return noBanks(); }
    @Override public EconomyResponse bankHas(String name, double amount) { return noBanks(); }
    @Override public EconomyResponse bankWithdraw(String name, double amount) { return noBanks(); }
    @Override public EconomyResponse bankDeposit(String name, double amount) { return noBanks(); }
    @Override public EconomyResponse isBankOwner(String name, String playerName) { return noBanks(); }
    @Override public EconomyResponse isBankOwner(String name, OfflinePlayer player) { return noBanks(); }
    @Override public EconomyResponse isBankMember(String name, String playerName) { return noBanks(); }
    @Override public EconomyResponse isBankMember(String name, OfflinePlayer player) { return noBanks(); }
    /**
     * An empty list rather than null, so callers can iterate without a check.
     */
    @Override public List<String> getBanks() { return Collections.emptyList(); }
}
