/*
 * Moves money from one player to another, either through /pay <player> <amount> or, with no
 * arguments, through a chest menu of online player heads. For a typed payment, the target's
 * pay-block flag is read on an async task. Amount parsing, the balance check, the transfer and the
 * messages then run on the main thread. An online recipient is messaged directly, and an offline
 * one gets a mailbox entry written on another async task.
 */
package vrx.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import vrx.economy;

public class CommandPay implements CommandExecutor, TabCompleter {

    private final economy plugin;

    public CommandPay(economy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders fall through to the no_player message at the end.
        if (sender instanceof Player) {
            Player player = (Player) sender;

            if (args.length == 0) {
                openPayGUI(player);
                return true;
            }

            if (args.length != 2) {
                // The usage line is built from the prefix message plus a fixed colour string
                // rather than a message key.
                sender.sendMessage(plugin.getMessage("prefix", false) + plugin.translateColors("&#FF6666Usage: /pay <player> <amount> or just /pay"));
                return true;
            }

            OfflinePlayer target = plugin.getOfflinePlayerFast(args[0]);
            if (target == null) {
                player.sendMessage(plugin.getMessage("player_not_found", true, "%player%", args[0]));
                return true;
            }

            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage(plugin.getMessage("pay_self", true));
                return true;
            }

            // Zadanie sprawdzenia bloku przekazywania wysyłamy do asynchronnego wątku poza interfejsem gry
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // The block flag is checked before the amount is parsed, so a blocked target is
                // reported even when the amount is invalid.
                boolean isBlocked = plugin.getDatabaseManager().isPayBlocked(target.getUniqueId());

                // Obliczenia i przetwarzanie sald przeskakują na główny wątek
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (isBlocked) {
                        player.sendMessage(plugin.getMessage("pay_blocked_target", true, "%player%", target.getName()));
                        return;
                    }

                    try {
                        double amount = Double.parseDouble(args[1]);
                        // parseDouble accepts "NaN" and "Infinity"; both are refused before the
                        // balance check.
                        if (!Double.isFinite(amount)) {
                            player.sendMessage(plugin.getMessage("invalid_amount", true));
                            return;
                        }
                        // Zero and negative amounts are refused here, whereas /eco accepts zero.
                        if (amount <= 0) {
                            player.sendMessage(plugin.getMessage("negative_amount", true));
                            return;
                        }

                        if (!plugin.hasEnough(player, amount)) {
                            player.sendMessage(plugin.getMessage("pay_not_enough", true));
                            return;
                        }

                        // Debit and credit happen in the same main-thread task as the funds check
                        // above, so no other main-thread work runs between the check and the
                        // transfer.
                        plugin.removeBalance(player, amount);
                        plugin.addBalance(target, amount);

                        // Both confirmations fill %balance% with the amount sent.
                        player.sendMessage(plugin.getMessage("pay_success_sender", true, "%player%", target.getName(), "%balance%", plugin.formatCurrency(amount)));

                        // Whether the target is online is looked up again here, since they may
                        // have joined or left during the async lookup.
                        Player onlineTarget = Bukkit.getPlayer(target.getUniqueId());
                        if (onlineTarget != null) {
                            onlineTarget.sendMessage(plugin.getMessage("pay_success_target", true, "%player%", player.getName(), "%balance%", plugin.formatCurrency(amount)));
                        } else {
                            // The mailbox text is built on the main thread, and only the database
                            // write runs async.
                            String rawMessage = plugin.getMessage("mailbox_pay_received", false, "%player%", player.getName(), "%amount%", plugin.formatCurrency(amount));

                            // Wysyłka komunikatu na bazę danych asynchronicznie
                            Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                                    plugin.getDatabaseManager().addOfflineMessage(target.getUniqueId(), rawMessage)
                            );
                        }

                        plugin.getTransactionLogger().log("PAY", player.getName() + " sent " + amount + " to " + target.getName());

                    } catch (NumberFormatException e) {
                        player.sendMessage(plugin.getMessage("invalid_amount", true));
                    }
                });
            });
            return true;
        }
        sender.sendMessage(plugin.getMessage("no_player", true));
        return true;
    }

    private void openPayGUI(Player player) {
        // A 54-slot chest with no holder, titled from the pay_gui_title message.
        Inventory gui = Bukkit.createInventory(null, 54, plugin.getMessage("pay_gui_title", false));

        // Heads are added in online-player order with the viewer skipped; once all 54 slots are
        // filled, addItem has no room and any further heads are not shown.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.equals(player)) continue;

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            // The meta is cast to SkullMeta so the owner can be set, which makes the head show
            // that player's skin.
            if (meta != null) {
                meta.setOwningPlayer(online);
                meta.setDisplayName(plugin.translateColors("&#FFD700" + online.getName()));
                meta.setLore(Arrays.asList(plugin.translateColors("&#66FF66Click to send money!")));
                head.setItemMeta(meta);
            }
            gui.addItem(head);
        }
        player.openInventory(gui);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(p.getName());
                }
            }
        } else if (args.length == 2) {
            // Preset amounts are matched by plain prefix, e.g. "5" offers 50 and 500.
            List<String> amounts = Arrays.asList("10", "50", "100", "500", "1000");
            for (String a : amounts) {
                if (a.startsWith(args[1])) completions.add(a);
            }
        }
        return completions;
    }
}
