/*
 * Handles clicks in the auction house inventory, which is any view whose title begins with the
 * configured title. Items tagged as UI buttons change the player's page, category or sort and
 * reopen the GUI. Items tagged with a listing id start a lookup: the listing is read off the main
 * thread under a lock on the database manager, then on the main thread it is either returned to
 * its seller or bought, moving the price from buyer to seller. pendingIds, used only on the main
 * thread, marks listings being removed so a repeated click on the same id is refused until
 * removeListing has deleted the row.
 */
package vrx.listeners;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import vrx.economy;
import vrx.utils.AHState;
import vrx.utils.AuctionItem;

public class AuctionHouseListener implements Listener {
    private final economy plugin;
    /**
     * Tag holding the integer listing id on items shown in the GUI.
     */
    private final NamespacedKey ahKey;
    /**
     * Tag holding the action name on navigation and filter buttons.
     */
    private final NamespacedKey uiKey;
    // Listing IDs already handed out whose DB removal has not finished yet (main thread only).
    private final Set<Integer> pendingIds = new HashSet<>();

    public AuctionHouseListener(economy plugin) {
        this.plugin = plugin;
        this.ahKey = new NamespacedKey(plugin, "ah_id");
        this.uiKey = new NamespacedKey(plugin, "ah_ui");
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        // startsWith means any title that extends the configured one is also treated as the
        // auction house.
        if (!title.startsWith(plugin.getMessage("ah_gui_title", false))) {
            return;
        }

        // The click is cancelled before any other check, so nothing can be moved out of the GUI,
        // even when the click is then ignored.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player))
            return;
        Player player = (Player) event.getWhoClicked();

        ItemStack clicked = event.getCurrentItem();
        // Empty slots and items without meta are ignored.
        if (clicked == null || !clicked.hasItemMeta())
            return;

        ItemMeta meta = clicked.getItemMeta();

        // Handle UI Buttons
        if (meta.getPersistentDataContainer().has(uiKey, PersistentDataType.STRING)) {
            String action = meta.getPersistentDataContainer().get(uiKey, PersistentDataType.STRING);
            // The state is looked up per player UUID and changed in place; openAuctionHouse then
            // renders from it.
            AHState state = plugin.getAHState(player.getUniqueId());

            if (action != null) {
                switch (action) {
                    case "prev_page":
                        state.page--;
                        break;
                    case "next_page":
                        state.page++;
                        break;
                    case "filter":
                        // Filter and sort cycle through their enum values and wrap to the first
                        // after the last, e.g. the last category goes back to All Items; the page
                        // resets to 1.
                        int nextCatIndex = (state.category.ordinal() + 1) % AHState.Category.values().length;
                        state.category = AHState.Category.values()[nextCatIndex];
                        state.page = 1;
                        break;
                    case "sort":
                        int nextSortIndex = (state.sort.ordinal() + 1) % AHState.SortType.values().length;
                        state.sort = AHState.SortType.values()[nextSortIndex];
                        state.page = 1;
                        break;
                }
                // An unknown action leaves the state unchanged but still reopens the GUI.
                plugin.openAuctionHouse(player);
            }
            return;
        }

        // Handle Purchase/Cancel
        if (!meta.getPersistentDataContainer().has(ahKey, PersistentDataType.INTEGER)) {
            // Items with neither tag are left alone, and the click stays cancelled.
            return;
        }

        // The has check above ensures the value is present before it is unboxed to int.
        int id = meta.getPersistentDataContainer().get(ahKey, PersistentDataType.INTEGER);

        // Every AH interaction gets its own DB query and removal.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The read and its answer are queued under the database's lock, as removeListing frees an
            // id only after the row is gone, so an answer to a read made before the removal always
            // runs while the id is still pending.
            synchronized (plugin.getDatabaseManager()) {
                AuctionItem ai = plugin.getDatabaseManager().getAuctionItem(id);

                // Run back on main thread for checking and giving items
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Two quick clicks on listing 7 both read the row, but the first answer to run
                    // adds 7 to pendingIds, so the second answer reports the item as not found.
                    if (ai == null || pendingIds.contains(id)) {
                        player.sendMessage(plugin.getMessage("ah_item_not_found", true));
                        plugin.openAuctionHouse(player); // refresh GUI
                        return;
                    }

                    // Cancel
                    if (ai.seller.equals(player.getUniqueId())) {
                        // The inventory check comes before the id is marked pending, so a refusal
                        // here leaves the listing available.
                        if (player.getInventory().firstEmpty() == -1) {
                            player.sendMessage(plugin.getMessage("inventory_full", true));
                            return;
                        }
                        pendingIds.add(id);
                        removeListing(id);
                        player.getInventory().addItem(ai.item);
                        player.sendMessage(plugin.getMessage("ah_cancelled", true));
                        plugin.openAuctionHouse(player);
                        return;
                    }

                    // Buy
                    if (!plugin.hasEnough(player, ai.price)) {
                        player.sendMessage(plugin.getMessage("ah_not_enough_money", true));
                        return;
                    }
                    if (player.getInventory().firstEmpty() == -1) {
                        player.sendMessage(plugin.getMessage("inventory_full", true));
                        return;
                    }

                    // The id is marked before any balance moves, so no later answer for this
                    // listing can charge a second buyer.
                    pendingIds.add(id);
                    plugin.removeBalance(player, ai.price);

                    // Looking up by UUID works whether or not the seller is online.
                    OfflinePlayer seller = Bukkit.getOfflinePlayer(ai.seller);

                    // The seller is credited immediately, even when offline.
                    plugin.addBalance(seller, ai.price);

                    removeListing(id);
                    player.getInventory().addItem(ai.item);

                    player.sendMessage(plugin.getMessage("ah_buy_success", true, "%price%", plugin.formatCurrency(ai.price)));

                    if (seller.isOnline()) {
                        ((Player) seller).sendMessage(
                                plugin.getMessage("ah_sold_online", true, "%price%", plugin.formatCurrency(ai.price),
                                        "%buyer%", player.getName()));
                    } else {
                        // The message text is built on the main thread and only the database write
                        // runs asynchronously.
                        String offlineMsg = plugin.getMessage("mailbox_ah_sold", false, "%price%",
                                plugin.formatCurrency(ai.price), "%buyer%", player.getName());
                        Bukkit.getScheduler().runTaskAsynchronously(plugin,
                                () -> plugin.getDatabaseManager().addOfflineMessage(ai.seller, offlineMsg));
                    }

                    // getName can be null for a player the server has no name for, in which case
                    // the UUID string is used in the log and notification.
                    String sellerName = seller.getName() != null ? seller.getName() : ai.seller.toString();
                    plugin.getTransactionLogger().log("AUCTION",
                            player.getName() + " bought item ID " + id + " from " + sellerName + " for " + ai.price);
                    // Every sale is passed on with both names and its price.
                    plugin.getDiscordManager().sendHighValueAuction(sellerName, player.getName(), ai.price);
                    plugin.openAuctionHouse(player);
                });
            }
        });
    }

    /**
     * Deletes the row asynchronously under the same lock as the reads, and only afterwards queues
     * the id's release on the main thread. Until that task runs, any click on the id is refused.
     */
    private void removeListing(int id) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (plugin.getDatabaseManager()) {
                plugin.getDatabaseManager().removeAuctionItem(id);
                // The removal is sent back to the main thread because pendingIds is a plain
                // HashSet that is used only there.
                Bukkit.getScheduler().runTask(plugin, () -> pendingIds.remove(id));
            }
        });
    }
}
