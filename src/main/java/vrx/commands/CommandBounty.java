/*
 * Handles the bounty command with three subcommands: top lists the ten largest bounties, check
 * shows one player's bounty, and add moves money from the sender into a bounty on another player.
 * Database reads and writes run on async scheduler tasks, and replies are sent from tasks
 * scheduled back on the main thread. The whole command is gated by the bounties.enabled config
 * flag, which defaults to true. The tab completer offers the same subcommand names, online player
 * names and a few preset amounts.
 */
package vrx.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import vrx.economy;

public class CommandBounty implements CommandExecutor, TabCompleter {

    private final economy plugin;

    public CommandBounty(economy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before any argument parsing, so a disabled feature gives the same answer
        // whatever was typed.
        if (!plugin.getConfig().getBoolean("bounties.enabled", true)) {
            sender.sendMessage(plugin.getMessage("bounty_disabled", true));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(plugin.getMessage("bounty_usage", true));
            return true;
        }

        // The first argument is lower-cased, so subcommand matching ignores case; anything other
        // than top, check or add falls through to the usage message at the end.
        String sub = args[0].toLowerCase();

        if (sub.equals("top")) {
            sender.sendMessage(plugin.getMessage("bounty_top_header", false));

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                Map<UUID, Double> topBounties = plugin.getDatabaseManager().getTopBounties(10);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (topBounties.isEmpty()) {
                        sender.sendMessage(plugin.getMessage("bounty_top_empty", true));
                        return;
                    }

                    // Rank numbers start at 1 and follow the map's iteration order.
                    int rank = 1;
                    for (Map.Entry<UUID, Double> entry : topBounties.entrySet()) {
                        String name = plugin.getDatabaseManager().getNameFromUUID(entry.getKey());
                        if (name == null) name = "Unknown";

                        sender.sendMessage(plugin.getMessage("bounty_top_format", false,
                                "%rank%", String.valueOf(rank),
                                "%player%", name,
                                "%bounty%", plugin.formatCurrency(entry.getValue())
                        ));
                        rank++;
                    }
                });
            });
            return true;
        }

        if (sub.equals("check")) {
            OfflinePlayer target;

            // With exactly two arguments the named player is checked; with one, three or more, the
            // sender checks themselves, which requires a player sender.
            if (args.length == 2) {
                target = plugin.getOfflinePlayerFast(args[1]);
                if (target == null) {
                    sender.sendMessage(plugin.getMessage("player_not_found", true, "%player%", args[1]));
                    return true;
                }
            } else {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(plugin.getMessage("bounty_usage", true));
                    return true;
                }
                // Player is an OfflinePlayer, so the sender itself serves as the target and its
                // UUID is used for the lookup.
                target = (OfflinePlayer) sender;
            }

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                double bounty = plugin.getDatabaseManager().getBounty(target.getUniqueId());

                Bukkit.getScheduler().runTask(plugin, () -> {
                    // isSelf picks between the self and other message keys, so a player who names
                    // themselves with check <name> still gets the self wording.
                    boolean isSelf = sender instanceof Player && target.getUniqueId().equals(((Player) sender).getUniqueId());

                    // A stored value of zero or below counts as no bounty.
                    if (bounty <= 0) {
                        sender.sendMessage(plugin.getMessage(isSelf ? "bounty_none_self" : "bounty_none", true));
                    } else {
                        String name = target.getName() != null ? target.getName() : "Unknown";
                        sender.sendMessage(plugin.getMessage(isSelf ? "bounty_check_self" : "bounty_check_other", true,
                                "%player%", name,
                                "%amount%", plugin.formatCurrency(bounty)
                        ));
                    }
                });
            });
            return true;
        }

        if (sub.equals("add")) {
            // Only players can add, because the money comes from the sender's own balance.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(plugin.getMessage("no_player", true));
                return true;
            }

            if (args.length != 3) {
                player.sendMessage(plugin.getMessage("bounty_usage", true));
                return true;
            }

            OfflinePlayer target = plugin.getOfflinePlayerFast(args[1]);
            if (target == null) {
                player.sendMessage(plugin.getMessage("player_not_found", true, "%player%", args[1]));
                return true;
            }

            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage(plugin.getMessage("bounty_self", true));
                return true;
            }

            try {
                double amount = Double.parseDouble(args[2]);
                // parseDouble accepts "NaN" and "Infinity"; NaN would pass the minimum check
                // below, since NaN < minAmount is false, so non-finite values are rejected here.
                if (!Double.isFinite(amount)) {
                    player.sendMessage(plugin.getMessage("invalid_amount", true));
                    return true;
                }
                // The minimum defaults to 100.0 when bounties.min_amount is unset; e.g. adding 50
                // with the default is refused, and the message shows the formatted 100.
                double minAmount = plugin.getConfig().getDouble("bounties.min_amount", 100.0);

                if (amount < minAmount) {
                    player.sendMessage(plugin.getMessage("bounty_min_amount", true, "%amount%", plugin.formatCurrency(minAmount)));
                    return true;
                }

                if (!plugin.hasEnough(player, amount)) {
                    player.sendMessage(plugin.getMessage("pay_not_enough", true));
                    return true;
                }

                // The balance is deducted here on the main thread before the async task is
                // scheduled; the bounty itself is only updated later on that task.
                plugin.removeBalance(player, amount);

                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    // Read-then-write: the new bounty is the stored value plus this amount, e.g.
                    // 250 stored + 100 added = 350. Both happen under the database's lock, so adds
                    // and claims at the same moment all count.
                    synchronized (plugin.getDatabaseManager()) {
                        double currentBounty = plugin.getDatabaseManager().getBounty(target.getUniqueId());
                        plugin.getDatabaseManager().setBounty(target.getUniqueId(), currentBounty + amount);
                    }

                    // The confirmation, broadcast and log entry run only after the database write
                    // block has finished, back on the main thread.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(plugin.getMessage("bounty_add_success", true, "%amount%", plugin.formatCurrency(amount), "%player%", target.getName()));

                        String broadcast = plugin.getMessage("bounty_broadcast_add", false,
                                "%player%", player.getName(),
                                "%amount%", plugin.formatCurrency(amount),
                                "%target%", target.getName()
                        );
                        Bukkit.broadcastMessage(broadcast);

                        // The log records the raw double amount, not the formatted currency
                        // string.
                        plugin.getTransactionLogger().log("BOUNTY", player.getName() + " added a bounty of " + amount + " to " + target.getName());
                    });
                });

            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getMessage("invalid_amount", true));
            }
            return true;
        }

        sender.sendMessage(plugin.getMessage("bounty_usage", true));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // For the first argument, subcommand names are matched by the typed prefix, e.g. "c"
        // offers check.
        if (args.length == 1) {
            List<String> subcommands = Arrays.asList("add", "check", "top");
            for (String sub : subcommands) {
                if (sub.startsWith(args[0].toLowerCase())) completions.add(sub);
            }
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("check"))) {
            // Player names are offered for add and check and matched by prefix ignoring case; each
            // completion keeps the player's own casing.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) completions.add(p.getName());
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("add")) {
            // Preset amounts are matched by plain prefix, e.g. "5" offers 500 and 5000.
            List<String> amounts = Arrays.asList("100", "500", "1000", "5000");
            for (String a : amounts) {
                if (a.startsWith(args[2])) completions.add(a);
            }
        }
        return completions;
    }
}
