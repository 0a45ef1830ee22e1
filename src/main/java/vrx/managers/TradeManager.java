/*
 * Runs trades between two players, or between one player and a simulated server side, in one
 * shared 54-slot chest window. The /trade command records requests in pendingRequests, keyed by
 * the receiver, and an accept turns one into a TradeSession that both players view. The click,
 * drag and close listeners find the clicker's session in activeTrades and decide which slots they
 * may touch. Money offers and ready flags live on the session, and a click in a trade half or on a
 * money button clears both ready flags. When both sides are ready the session settles balances and
 * moves items; a close before that cancels it and returns each player's own items.
 */
package vrx.managers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vrx.economy;

/**
 * Acts both as the /trade command handler and as an event listener, and the two roles share the
 * request map and session list below.
 */
public class TradeManager implements CommandExecutor, Listener {

    private final economy plugin;
    /**
     * Maps the receiver of a request to its sender, so each player holds at most one incoming
     * request, and a newer request to the same player replaces the older one.
     */
    private final Map<UUID, UUID> pendingRequests = new HashMap<>();
    /**
     * Open sessions, scanned in order by getSession; a session removes itself from here when it
     * finishes or is cancelled.
     */
    private final List<TradeSession> activeTrades = new ArrayList<>();

    // VRX: Loot table for the Server bot
    private final Material[] serverLootTable = {
            Material.DIAMOND, Material.IRON_INGOT, Material.GOLD_INGOT,
            Material.EMERALD, Material.SLIME_BALL, Material.EXPERIENCE_BOTTLE,
            Material.APPLE, Material.ENDER_PEARL
    };

    public TradeManager(economy plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the command's own usage text; bad input gets the
     * trade_usage message instead. Checks run in order: the sender must be a player, then the
     * feature must be enabled in config (it defaults to on), then the arguments choose the action.
     * Because the Server check comes before the one-argument player lookup, a single argument
     * equal to server in any case never looks up a player by that name.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessage("no_player", true));
            return true;
        }

        if (!plugin.getConfig().getBoolean("trade_system.enabled", true)) {
            sender.sendMessage(plugin.getMessage("trade_disabled", true));
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            player.sendMessage(plugin.getMessage("trade_usage", true));
            return true;
        }

        // VRX: /trade Server -> Starts a trade with the Server bot
        if (args.length == 1 && args[0].equalsIgnoreCase("Server")) {
            startServerTrade(player);
            return true;
        }

        // VRX: /trade accept <player>
        if (args.length == 2 && args[0].equalsIgnoreCase("accept")) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                player.sendMessage(plugin.getMessage("player_not_found", true, "%player%", args[1]));
                return true;
            }

            // Accepts only when the stored sender for this player is exactly the named player. The
            // entry is removed before the session starts, so the same request cannot be accepted
            // twice.
            if (pendingRequests.get(player.getUniqueId()) != null && pendingRequests.get(player.getUniqueId()).equals(target.getUniqueId())) {
                pendingRequests.remove(player.getUniqueId());
                // The requester becomes player1 and the accepter player2, which decides which half
                // of the window each one fills.
                startTrade(target, player);
            } else {
                player.sendMessage(plugin.getMessage("trade_no_request", true));
            }
            return true;
        }

        // VRX: /trade deny <player>
        if (args.length == 2 && args[0].equalsIgnoreCase("deny")) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                player.sendMessage(plugin.getMessage("player_not_found", true, "%player%", args[1]));
                return true;
            }

            if (pendingRequests.get(player.getUniqueId()) != null && pendingRequests.get(player.getUniqueId()).equals(target.getUniqueId())) {
                pendingRequests.remove(player.getUniqueId());
                player.sendMessage(plugin.getMessage("trade_request_denied", true));
                target.sendMessage(plugin.getMessage("trade_denied_sender", true, "%player%", player.getName()));
            } else {
                player.sendMessage(plugin.getMessage("trade_no_request", true));
            }
            return true;
        }

        // VRX: /trade <player> -> Sends a trade request
        if (args.length == 1) {
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                player.sendMessage(plugin.getMessage("player_not_found", true, "%player%", args[0]));
                return true;
            }
            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage(plugin.getMessage("trade_self", true));
                return true;
            }

            // Keyed by the target, so a later request to the same target from anyone overwrites
            // this one.
            pendingRequests.put(target.getUniqueId(), player.getUniqueId());
            player.sendMessage(plugin.getMessage("trade_request_sent", true, "%player%", target.getName()));
            target.sendMessage(plugin.getMessage("trade_request_received", true, "%player%", player.getName()));

            // Expires the request after 20 * 60 = 1200 ticks, which is 60 seconds at the normal 20
            // ticks per second. It removes the entry only if it still points at this sender, so a
            // newer request from someone else is left alone.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (pendingRequests.containsKey(target.getUniqueId()) && pendingRequests.get(target.getUniqueId()).equals(player.getUniqueId())) {
                    pendingRequests.remove(target.getUniqueId());
                }
            }, 20 * 60L);

            return true;
        }

        // Reached by any other shape of arguments, such as three words, or two words that are
        // neither accept nor deny.
        player.sendMessage(plugin.getMessage("trade_usage", true));
        return true;
    }

    private void startTrade(Player player1, Player player2) {
        TradeSession session = new TradeSession(player1, player2);
        activeTrades.add(session);
        session.openInventories();
    }

    // VRX: Initializes a solo trade against the server
    private void startServerTrade(Player player1) {
        TradeSession session = new TradeSession(player1, null);
        activeTrades.add(session);
        session.openInventories();
    }

    /**
     * Returns the first session in which the player is either side, or null. A server session can
     * match only on player1, since its player2 is null.
     */
    private TradeSession getSession(Player player) {
        for (TradeSession session : activeTrades) {
            if (session.player1.equals(player) || (session.player2 != null && session.player2.equals(player))) {
                return session;
            }
        }
        return null;
    }

    /**
     * In the top window, a click is cancelled unless the slot lies in the clicker's own half. The
     * clicker's own money and ready slots then act as buttons, and a click in either trade half
     * clears both ready flags. In the player's own inventory, clicks are allowed except
     * shift-clicks, which would move a stack into the top window without passing the slot check.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        TradeSession session = getSession(player);
        if (session == null) return;

        Inventory clickedInv = event.getClickedInventory();
        if (clickedInv == null) return;

        // Compares against the top inventory to tell the shared trade window from the player's own
        // inventory below it.
        boolean isTopInv = event.getView().getTopInventory().equals(clickedInv);
        boolean isPlayer1 = session.player1.equals(player);
        int slot = event.getSlot();

        // A double click gathers items like the cursor's from the whole window, the other side's included.
        if (event.getClick() == ClickType.DOUBLE_CLICK) event.setCancelled(true);

        // Example: player2 clicking slot 5 finds it in player2Slots, so the move goes through and
        // the last branch clears both ready flags. Player2 clicking slot 36 is cancelled here and
        // matches no button, because the money branch for that slot also needs isPlayer1.
        if (isTopInv) {
            if (isPlayer1) {
                if (!session.player1Slots.contains(slot)) event.setCancelled(true);
            } else {
                if (!session.player2Slots.contains(slot)) event.setCancelled(true);
            }

            // Each button slot is paired with its owner, so neither player can press the other
            // side's ready or money button.
            if (slot == session.player1ReadySlot && isPlayer1) {
                event.setCancelled(true);
                session.toggleReady(true);
            } else if (slot == session.player2ReadySlot && !isPlayer1) {
                event.setCancelled(true);
                session.toggleReady(false);
            } else if (slot == session.player1MoneySlot && isPlayer1) {
                event.setCancelled(true);
                session.addMoney(true, getClickAmount(event));
            } else if (slot == session.player2MoneySlot && !isPlayer1) {
                event.setCancelled(true);
                session.addMoney(false, getClickAmount(event));
            }
            else if (session.player1Slots.contains(slot) || session.player2Slots.contains(slot)) {
                session.unreadyAll();
            }
        } else {
            if (event.isShiftClick()) {
                event.setCancelled(true);
            }
        }
    }

    // VRX: Amount per click on the money button, shift-clicks count a hundred
    private double getClickAmount(InventoryClickEvent event) {
        if (event.isShiftClick() && event.isLeftClick()) return 100;
        if (event.isShiftClick() && event.isRightClick()) return -100;
        if (event.isLeftClick()) return 10;
        if (event.isRightClick()) return -10;
        return 0;
    }

    /**
     * Every drag by a player in a session is cancelled, even one inside their own inventory, since
     * a drag can spread items over several slots at once, including slots in the other half.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player) {
            TradeSession session = getSession((Player) event.getWhoClicked());
            if (session != null) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * cancelTrade and finishTrade set isFinished before they close the windows. Their own
     * closeInventory calls therefore skip this branch and do not cancel the session a second time.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        TradeSession session = getSession(player);

        if (session != null && !session.isFinished) {
            session.cancelTrade();
            activeTrades.remove(session);
        }
    }

    /**
     * Holds one trade: the shared window, both money offers and both ready flags. A null player2
     * marks a trade against the server, and player2 accesses below are guarded by isServer or a
     * null check.
     */
    private class TradeSession {
        Player player1;
        Player player2; // Will be null if Server bot
        boolean isServer;
        Inventory gui;
        boolean player1Ready = false;
        boolean player2Ready = false;
        double player1Money = 0;
        double player2Money = 0;
        boolean isFinished = false;

        /**
         * The window is 9 columns wide, so these are columns 0 to 3 of rows 0 to 3 for player1 and
         * columns 5 to 8 for player2, with column 4 between them. Example: slot 20 is row 2,
         * column 2.
         */
        List<Integer> player1Slots = Arrays.asList(0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30);
        List<Integer> player2Slots = Arrays.asList(5, 6, 7, 8, 14, 15, 16, 17, 23, 24, 25, 26, 32, 33, 34, 35);

        /**
         * Row 4 holds the money buttons at its two ends and row 5 the ready buttons; every other
         * slot in those two rows is a divider.
         */
        int player1MoneySlot = 36;
        int player2MoneySlot = 44;
        int player1ReadySlot = 45;
        int player2ReadySlot = 53;

        /**
         * Creates a 54-slot chest window with no holder, titled with both sides' names. Loot is
         * placed after the layout, so the server's items go into its own half.
         */
        public TradeSession(Player player1, Player player2) {
            this.player1 = player1;
            this.player2 = player2;
            this.isServer = (player2 == null);

            String title = isServer ? "Trade: " + player1.getName() + " & SERVER" : "Trade: " + player1.getName() + " & " + player2.getName();
            gui = Bukkit.createInventory(null, 54, title);
            buildGUI();
            if (isServer) setupServerLoot();
        }

        /**
         * Fills the centre column and the non-button slots of the bottom two rows with 18
         * dividers, then draws the four buttons.
         */
        private void buildGUI() {
            ItemStack divider = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta divMeta = divider.getItemMeta();
            divMeta.setDisplayName(ChatColor.DARK_GRAY + "|");
            divider.setItemMeta(divMeta);

            int[] dividers = {4, 13, 22, 31, 40, 49, 37, 38, 39, 41, 42, 43, 46, 47, 48, 50, 51, 52};
            for (int slot : dividers) {
                gui.setItem(slot, divider);
            }
            updateButtons();
        }

        // VRX: Generates random loot for the Server bot
        private void setupServerLoot() {
            // The cast truncates, so the server's offer is a whole number from 0 to 999.
            this.player2Money = (int) (Math.random() * 1000); // Give server some money too
            int numItems = (int) (Math.random() * 4) + 1; // 1 to 4 random items

            for (int i = 0; i < numItems; i++) {
                // Picks an index from 0 to 7 across the eight entries, so the same material can be
                // drawn more than once.
                Material mat = serverLootTable[(int) (Math.random() * serverLootTable.length)];
                int amount = (int) (Math.random() * 16) + 1;
                // Items fill player2Slots in order, so with numItems at 3 they land in slots 5, 6
                // and 7, each holding 1 to 16 items.
                gui.setItem(player2Slots.get(i), new ItemStack(mat, amount));
            }
            updateButtons();
        }

        /**
         * Redraws all four buttons from the current state. Every state change calls it, so both
         * viewers of the shared window see the same values.
         */
        public void updateButtons() {
            gui.setItem(player1MoneySlot, createMoneyButton(player1.getName(), player1Money, true));
            String player2Name = isServer ? "Server" : player2.getName();
            gui.setItem(player2MoneySlot, createMoneyButton(player2Name, player2Money, !isServer)); // Server can't edit money
            gui.setItem(player1ReadySlot, createReadyButton(player1Ready));
            gui.setItem(player2ReadySlot, createReadyButton(player2Ready));
        }

        /**
         * The display name shows the formatted offer. The lore shows click instructions only for a
         * side that can edit its offer; otherwise it is one line naming who offers the money.
         */
        private ItemStack createMoneyButton(String name, double money, boolean showInstructions) {
            ItemStack item = new ItemStack(Material.GOLD_INGOT);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.YELLOW + name + "'s Money: " + plugin.formatCurrency(money));
            if (showInstructions) {
                meta.setLore(Arrays.asList(
                        ChatColor.GRAY + "Left-Click: " + ChatColor.GREEN + "+10",
                        ChatColor.GRAY + "Shift-Left: " + ChatColor.GREEN + "+100",
                        ChatColor.GRAY + "Right-Click: " + ChatColor.RED + "-10",
                        ChatColor.GRAY + "Shift-Right: " + ChatColor.RED + "-100"
                ));
            } else {
                meta.setLore(Collections.singletonList(ChatColor.GRAY + "Money offered by " + name));
            }
            item.setItemMeta(meta);
            return item;
        }

        private ItemStack createReadyButton(boolean ready) {
            ItemStack item = new ItemStack(ready ? Material.LIME_DYE : Material.GRAY_DYE);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ready ? ChatColor.GREEN + "READY" : ChatColor.RED + "NOT READY");
            item.setItemMeta(meta);
            return item;
        }

        /**
         * Both players open the same Inventory object, so an item placed by one shows at once for
         * the other.
         */
        public void openInventories() {
            player1.openInventory(gui);
            if (!isServer) player2.openInventory(gui);
        }

        public void unreadyAll() {
            player1Ready = false;
            player2Ready = false;
            updateButtons();
        }

        /**
         * Clears both ready flags first, so even a refused or zero change un-readies both sides. A
         * raise is allowed only if the balance covers the whole offer after it: with a balance of
         * 50 and an offer of 45, a +10 would need 55 and is refused. A lowering is never refused
         * and stops at 0, so -100 on an offer of 30 gives 0.
         */
        public void addMoney(boolean isPlayer1, double amount) {
            unreadyAll();
            Player player = isPlayer1 ? player1 : player2;
            if (player == null) return; // Server protection

            double currentTradeMoney = isPlayer1 ? player1Money : player2Money;

            if (amount > 0 && plugin.getBalance(player) < currentTradeMoney + amount) {
                player.sendMessage(plugin.getMessage("trade_not_enough_money", true));
                return;
            }

            double newMoney = currentTradeMoney + amount;
            if (newMoney < 0) newMoney = 0;

            if (isPlayer1) player1Money = newMoney;
            else player2Money = newMoney;
            updateButtons();
        }

        /**
         * In a server session, readying sends the offer to a delayed coin flip. Between two
         * players, the trade settles as soon as a toggle leaves both flags set.
         */
        public void toggleReady(boolean isPlayer1) {
            if (isPlayer1) player1Ready = !player1Ready;
            else if (!isServer) player2Ready = !player2Ready; // Server cannot toggle itself

            updateButtons();

            // VRX: The Server bot answers after a short delay
            if (isServer && player1Ready) {
                player1.sendMessage(plugin.getMessage("prefix", false) + ChatColor.YELLOW + "The Server is examining your offer...");

                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // The check runs when the task fires 40 ticks later. A session that has
                    // finished, or a player who unreadied or changed the offer in the meantime,
                    // gets no answer.
                    if (isFinished || !player1Ready) return;

                    // Coin flip decides whether the server accepts
                    if (Math.random() > 0.5) {
                        player2Ready = true;
                        updateButtons();
                        player1.sendMessage(plugin.getMessage("prefix", false) + ChatColor.GREEN + "The Server accepted the trade!");
                        finishTrade();
                    } else {
                        player1.sendMessage(plugin.getMessage("prefix", false) + ChatColor.RED + "The Server rejected your offer!");
                        cancelTrade();
                    }
                }, 40L); // 2 second "thinking" delay

            } else if (player1Ready && player2Ready) {
                finishTrade();
            }
        }

        /**
         * Hands each player their own half back. In a server session, the loot in player2's half
         * goes to no one.
         */
        public void cancelTrade() {
            isFinished = true;
            player1.sendMessage(plugin.getMessage("trade_cancelled", true));
            if (!isServer) player2.sendMessage(plugin.getMessage("trade_cancelled", true));

            for (int slot : player1Slots) {
                ItemStack item = gui.getItem(slot);
                if (item != null && item.getType() != Material.AIR) giveItem(player1, item);
            }
            if (!isServer) {
                for (int slot : player2Slots) {
                    ItemStack item = gui.getItem(slot);
                    if (item != null && item.getType() != Material.AIR) giveItem(player2, item);
                }
            }
            player1.closeInventory();
            if (!isServer) player2.closeInventory();
            activeTrades.remove(this);
        }

        /**
         * Balances are checked again here because they may have changed since the offers were
         * made; a side that is short cancels the trade. Each side pays its own offer and receives
         * the other's. Example: player1 offers 100 and player2 offers 30, so player1 ends 70 lower
         * and player2 70 higher. In a server session only player1's balance changes. Items in
         * player2's half go to player1, and items in player1's half go to player2 only when
         * player2 is a real player.
         */
        public void finishTrade() {
            isFinished = true;

            if (plugin.getBalance(player1) < player1Money || (!isServer && plugin.getBalance(player2) < player2Money)) {
                player1.sendMessage(ChatColor.RED + "Trade failed: Someone did not have enough money.");
                if (!isServer) player2.sendMessage(ChatColor.RED + "Trade failed: Someone did not have enough money.");
                cancelTrade();
                return;
            }

            plugin.removeBalance(player1, player1Money);
            plugin.addBalance(player1, player2Money);

            if (!isServer) {
                plugin.removeBalance(player2, player2Money);
                plugin.addBalance(player2, player1Money);
            }

            for (int slot : player1Slots) {
                ItemStack item = gui.getItem(slot);
                if (item != null && item.getType() != Material.AIR && !isServer) giveItem(player2, item);
            }
            for (int slot : player2Slots) {
                ItemStack item = gui.getItem(slot);
                if (item != null && item.getType() != Material.AIR) giveItem(player1, item);
            }

            String targetName = isServer ? "Server" : player2.getName();
            plugin.getTransactionLogger().log("TRADE", player1.getName() + " and " + targetName + " completed a trade.");

            player1.sendMessage(plugin.getMessage("trade_success", true));
            if (!isServer) player2.sendMessage(plugin.getMessage("trade_success", true));

            player1.closeInventory();
            if (!isServer) player2.closeInventory();
            activeTrades.remove(this);
        }

        // What does not fit in the inventory is dropped at the player's feet rather than lost.
        private void giveItem(Player player, ItemStack item) {
            for (ItemStack left : player.getInventory().addItem(item).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }
    }
}
