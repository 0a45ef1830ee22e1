/*
 * Sells the whole stack in the player's main hand for a configured base price times a per-material
 * multiplier, all on the main thread. With dynamic pricing on, each sale lowers that material's
 * multiplier and saves it in the background, so repeated sales earn less.
 */
package vrx.commands;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import vrx.economy;

public class CommandSellHand implements CommandExecutor {

    private final economy plugin;

    public CommandSellHand(economy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessage("no_player", true));
            return true;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType().isAir()) {
            player.sendMessage(plugin.getMessage("sellhand_no_item", true));
            return true;
        }

        String matName = item.getType().name();
        // Prices are keyed by the material's enum name, e.g. DIAMOND; a missing or non-positive
        // price means the item cannot be sold.
        double basePrice = plugin.getPricesConfig().getDouble(matName, 0);

        if (basePrice <= 0) {
            player.sendMessage(plugin.getMessage("sellhand_cannot_sell", true));
            return true;
        }

        double multiplier = 1.0;
        boolean dynamicEnabled = plugin.getConfig().getBoolean("dynamic_pricing.enabled", true);

        if (dynamicEnabled) {
            // A material with no stored multiplier sells at the full base price (1.0).
            multiplier = plugin.getCurrentPricesConfig().getDouble(matName, 1.0);
        }

        int amount = item.getAmount();
        double actualPricePerItem = basePrice * multiplier;
        double totalProfit = actualPricePerItem * amount;

        // Usuwamy ze słota i dodajemy do balansu bez żadnych asynchronicznych utrudnień
        player.getInventory().setItemInMainHand(null);
        plugin.addBalance(player, totalProfit);

        if (dynamicEnabled) {
            double dropRate = plugin.getConfig().getDouble("dynamic_pricing.drop_per_item", 0.0005);
            double minMultiplier = plugin.getConfig().getDouble("dynamic_pricing.min_multiplier", 0.2);

            // Worked example with the defaults: multiplier 1.0 and 64 items at a drop of 0.0005
            // per item gives 1.0 − 0.032 = 0.968; the floor of 0.2 stops it falling further.
            multiplier -= (dropRate * amount);
            if (multiplier < minMultiplier) multiplier = minMultiplier;

            // The new multiplier only affects later sales, because this sale was already priced
            // with the old one.
            plugin.getCurrentPricesConfig().set(matName, multiplier);

            // Zapis pomniejszonego kursu surowca w tle
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                plugin.saveCurrentPrices();
            });
        }

        // E.g. OAK_LOG becomes "oak log" in the message.
        String prettyName = matName.replace("_", " ").toLowerCase();
        player.sendMessage(plugin.getMessage("sellhand_success", true,
                "%amount%", String.valueOf(amount),
                "%item%", prettyName,
                "%price%", plugin.formatCurrency(totalProfit)
        ));

        plugin.getTransactionLogger().log("SELLHAND", player.getName() + " sold " + amount + "x " + matName + " for " + totalProfit);

        return true;
    }
}
