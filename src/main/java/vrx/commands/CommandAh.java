/*
 * Handles the auction command for players only: with no arguments it opens the auction house, and
 * with sell and a price it checks the held item and the price, then lists the item. The listing is
 * stored on an async task, and the result is reported back on the main thread, where a failed
 * store gives the item back. Tab completion offers only sell as the first argument.
 */
package vrx.commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import vrx.economy;

/**
 * /ah opens the auction house; /ah sell <price> lists the item in hand.
 */
public class CommandAh implements CommandExecutor, TabCompleter {

    private final economy plugin;

    public CommandAh(economy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both branches need a player's inventory or window, so the console gets only the
        // no_player message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessage("no_player", true));
            return true;
        }

        if (args.length == 0) {
            plugin.openAuctionHouse(player);
            return true;
        }

        // Any argument count other than 0 or 2, or a first word other than sell in any case, gets
        // the usage text; for example /ah buy 5 fails the word check.
        if (args.length != 2 || !args[0].equalsIgnoreCase("sell")) {
            player.sendMessage(plugin.getMessage("ah_usage", true));
            return true;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType().isAir()) {
            player.sendMessage(plugin.getMessage("ah_no_item", true));
            return true;
        }

        double price;
        try {
            price = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getMessage("invalid_amount", true));
            return true;
        }
        // parseDouble accepts Infinity and NaN. NaN would also pass the price <= 0 test below,
        // because every comparison with NaN is false, so this check is what refuses both.
        if (!Double.isFinite(price)) {
            player.sendMessage(plugin.getMessage("invalid_amount", true));
            return true;
        }
        // Zero counts as not positive, so /ah sell 0 gets the negative_amount message.
        if (price <= 0) {
            player.sendMessage(plugin.getMessage("negative_amount", true));
            return true;
        }

        // The item leaves the hand before the async insert so it cannot be listed twice; it comes
        // back if the listing fails.
        player.getInventory().setItemInMainHand(null);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Runs on a scheduler thread, and addAuctionItem is synchronized on the database
            // manager, so it waits for any other database work in progress.
            boolean listed = plugin.getDatabaseManager().addAuctionItem(player.getUniqueId(), item, price);

            // Back on the main thread because the inventory is changed and messages are sent here.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!listed) {
                    // The same stack goes back through addItem, into any free slot, not
                    // necessarily the hand.
                    player.getInventory().addItem(item);
                    player.sendMessage(plugin.getMessage("ah_list_failed", true));
                    return;
                }
                player.sendMessage(plugin.getMessage("ah_listed", true, "%price%", plugin.formatCurrency(price)));
                plugin.getTransactionLogger().log("AUCTION", player.getName() + " listed " + item.getAmount() + "x " + item.getType().name() + " for " + price);
            });
        });
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // The prefix match ignores case, so s or SE offers sell, and an empty first argument
        // matches too.
        if (args.length == 1 && "sell".startsWith(args[0].toLowerCase())) completions.add("sell");
        return completions;
    }
}
