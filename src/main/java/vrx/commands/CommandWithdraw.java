/*
 * Turns part of a player's balance into a banknote item. The command first checks the sender, the
 * feature flag, the argument count and the amount, then checks funds and a free inventory slot. It
 * builds an item that stores the amount under a persistent-data key and carries a configured name
 * and lore. Only then does it deduct the balance, give the item, confirm and log. Tab completion
 * offers a fixed list of amounts filtered by the typed prefix.
 */
package vrx.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import vrx.economy;

public class CommandWithdraw implements CommandExecutor, TabCompleter {
    /**
     * Source of config, messages, balance operations, currency formatting and the transaction
     * logger used below.
     */
    private final economy plugin;

    public CommandWithdraw(economy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessage("no_player", true));
            // Every branch returns true, so Bukkit never prints the command's usage text on its
            // own; the custom messages cover each refusal instead.
            return true;
        }
        Player player = (Player) sender;

        if (!plugin.getConfig().getBoolean("banknotes.enabled")) {
            player.sendMessage(plugin.getMessage("banknote_disabled", true));
            return true;
        }

        // Exactly one argument is required, so both a bare command and one with extra words get
        // the usage message.
        if (args.length != 1) {
            player.sendMessage(plugin.getMessage("withdraw_usage", true));
            return true;
        }

        try {
            // parseDouble also accepts forms such as "1e3", which becomes 1000.0; text that does
            // not parse ends in the catch below.
            double amount = Double.parseDouble(args[0]);
            // Zero is refused along with negative values.
            if (amount <= 0) {
                player.sendMessage(plugin.getMessage("negative_amount", true));
                return true;
            }
            if (!plugin.hasEnough(player, amount)) {
                player.sendMessage(plugin.getMessage("pay_not_enough", true));
                return true;
            }
            // firstEmpty returns -1 when no slot is free, and this is checked before anything
            // changes, so a full inventory leaves the balance untouched.
            if (player.getInventory().firstEmpty() == -1) {
                player.sendMessage(plugin.getMessage("inventory_full", true));
                return true;
            }

            // Create Money Item
            String matStr = plugin.getConfig().getString("banknotes.material", "PAPER");
            // An unknown material name in the config falls back to paper instead of failing the
            // command.
            Material mat = Material.matchMaterial(matStr);
            if (mat == null) {
                mat = Material.PAPER;
            }

            ItemStack note = new ItemStack(mat);
            ItemMeta meta = note.getItemMeta();

            // Store value in Persistent Data Container
            NamespacedKey key = new NamespacedKey(plugin, "banknote_value");
            // The amount is stored as a double under the plugin-namespaced key, so the value
            // travels with the item separately from its display text.
            meta.getPersistentDataContainer().set(key, PersistentDataType.DOUBLE, amount);

            // Set Name & Lore
            String name = plugin.getConfig().getString("banknotes.name", "&e&lBanknote &8(&a%amount%&8)");
            // The placeholders are filled from the formatted amount and the player's name, for
            // example %amount% becomes formatCurrency(50) for a withdrawal of 50.
            name = name.replace("%amount%", plugin.formatCurrency(amount)).replace("%player%", player.getName());
            // Ampersand codes are translated first, and the result then goes through the plugin's
            // own color translation.
            meta.setDisplayName(plugin.translateColors(
                    ChatColor.translateAlternateColorCodes('&', name)));

            // A missing or empty lore list leaves the note with an empty lore.
            List<String> loreConfig = plugin.getConfig().getStringList("banknotes.lore");
            List<String> lore = new ArrayList<>();
            for (String line : loreConfig) {
                line = line.replace("%amount%", plugin.formatCurrency(amount)).replace("%player%", player.getName());
                lore.add(plugin.translateColors(ChatColor.translateAlternateColorCodes('&', line)));
            }
            meta.setLore(lore);
            note.setItemMeta(meta);

            // The balance is removed only after the item is fully built, and the item is added
            // after that.
            plugin.removeBalance(player, amount);
            player.getInventory().addItem(note);
            // The %balance% placeholder receives the withdrawn amount, not the balance that
            // remains.
            player.sendMessage(plugin.getMessage("withdraw_success", true, "%balance%", plugin.formatCurrency(amount)));
            // The raw double is logged, so 50 appears as "50.0".
            plugin.getTransactionLogger().log("WITHDRAW", player.getName() + " created a banknote worth " + amount);

        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getMessage("invalid_amount", true));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, so typing "5" offers 50 and 500.
        if (args.length == 1) {
            List<String> amounts = Arrays.asList("10", "50", "100", "500", "1000");
            List<String> completions = new ArrayList<>();
            for (String a : amounts) {
                if (a.startsWith(args[0])) {
                    completions.add(a);
                }
            }
            return completions;
        }
        // Returning null lets Bukkit fall back to its default completion of player names.
        return null;
    }
}
