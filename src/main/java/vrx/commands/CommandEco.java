/*
 * Admin command that changes any player's balance with give, take and set, or reloads the plugin.
 * Everything requires the vrx.economy.admin permission, and the tab completer checks it too.
 * Balance changes run on the calling thread. Only the mailbox message for an offline target is
 * written on an async task, so that player learns of the change later.
 */
package vrx.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import vrx.economy;

public class CommandEco implements CommandExecutor, TabCompleter {

    private final economy plugin;

    public CommandEco(economy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before anything else, so even reload and the usage message are
        // withheld from non-admins.
        if (!sender.hasPermission("vrx.economy.admin")) {
            sender.sendMessage(plugin.getMessage("no_permission", true));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(plugin.getMessage("eco_usage", true));
            return true;
        }

        String action = args[0].toLowerCase();

        // reload needs no further arguments and is handled before the three-argument check, so
        // "/eco reload extra" still reloads.
        if (action.equals("reload")) {
            plugin.reloadEconomy();
            sender.sendMessage(plugin.getMessage("eco_reload", true));
            plugin.getLogger().info("Plugin successfully performed a deep reload!");
            return true;
        }

        // Every other action needs exactly action, player and amount; the action name itself is
        // only checked in the switch's default branch, after the player and amount have been
        // resolved.
        if (args.length != 3) {
            sender.sendMessage(plugin.getMessage("eco_usage", true));
            return true;
        }

        OfflinePlayer target = plugin.getOfflinePlayerFast(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.getMessage("player_not_found", true, "%player%", args[1]));
            return true;
        }

        try {
            double amount = Double.parseDouble(args[2]);
            // parseDouble accepts "NaN" and "Infinity"; both are rejected here before reaching any
            // balance method.
            if (!Double.isFinite(amount)) {
                sender.sendMessage(plugin.getMessage("invalid_amount", true));
                return true;
            }
            // Zero is allowed, so set to 0 empties a balance, and give or take of 0 also go
            // through and are logged.
            if (amount < 0) {
                sender.sendMessage(plugin.getMessage("negative_amount", true));
                return true;
            }

            // The log names whoever ran the command, under whatever name the sender reports,
            // console included.
            String executor = sender.getName();

            switch (action) {
                case "give":
                    plugin.addBalance(target, amount);
                    // The reported balance is read after addBalance returns, so it reflects the
                    // change just made.
                    sender.sendMessage(plugin.getMessage("eco_give", true,
                            "%player%", target.getName(),
                            "%amount%", plugin.formatCurrency(amount),
                            "%balance%", plugin.formatCurrency(plugin.getBalance(target))));
                    plugin.getTransactionLogger().log("ECO", executor + " gave " + amount + " to " + target.getName());

                    // Only offline targets get a mailbox entry; the message text is built inside
                    // the async task.
                    if (!target.isOnline()) {
                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                                plugin.getDatabaseManager().addOfflineMessage(target.getUniqueId(),
                                        plugin.getMessage("mailbox_eco_give", false, "%amount%", plugin.formatCurrency(amount)))
                        );
                    }
                    break;
                case "take":
                    plugin.removeBalance(target, amount);
                    sender.sendMessage(plugin.getMessage("eco_take", true,
                            "%player%", target.getName(),
                            "%amount%", plugin.formatCurrency(amount),
                            "%balance%", plugin.formatCurrency(plugin.getBalance(target))));
                    plugin.getTransactionLogger().log("ECO", executor + " took " + amount + " from " + target.getName());

                    if (!target.isOnline()) {
                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                                plugin.getDatabaseManager().addOfflineMessage(target.getUniqueId(),
                                        plugin.getMessage("mailbox_eco_take", false, "%amount%", plugin.formatCurrency(amount)))
                        );
                    }
                    break;
                case "set":
                    plugin.setBalance(target, amount);
                    // Unlike give and take, set reports the requested amount rather than reading
                    // the balance back.
                    sender.sendMessage(plugin.getMessage("eco_set", true,
                            "%player%", target.getName(),
                            "%balance%", plugin.formatCurrency(amount)));
                    plugin.getTransactionLogger().log("ECO", executor + " set balance of " + target.getName() + " to " + amount);

                    if (!target.isOnline()) {
                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                                plugin.getDatabaseManager().addOfflineMessage(target.getUniqueId(),
                                        plugin.getMessage("mailbox_eco_set", false, "%amount%", plugin.formatCurrency(amount)))
                        );
                    }
                    break;
                default:
                    sender.sendMessage(plugin.getMessage("eco_usage", true));
                    break;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getMessage("invalid_amount", true));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-admins get an empty list, so no subcommands or player names are shown to them.
        if (!sender.hasPermission("vrx.economy.admin")) return new ArrayList<>();

        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            List<String> subcommands = Arrays.asList("give", "take", "set", "reload");
            for (String sub : subcommands) {
                if (sub.startsWith(args[0].toLowerCase())) completions.add(sub);
            }
        } else if (args.length == 2 && !args[0].equalsIgnoreCase("reload")) {
            // Player names are suggested for any second argument except after reload, including
            // after an unknown action.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) completions.add(p.getName());
            }
        } else if (args.length == 3 && !args[0].equalsIgnoreCase("reload")) {
            // Amounts are matched by prefix, e.g. "1" offers 10, 100, 1000 and 10000.
            List<String> amounts = Arrays.asList("10", "100", "1000", "10000");
            for (String a : amounts) {
                if (a.startsWith(args[2])) completions.add(a);
            }
        }
        return completions;
    }
}
