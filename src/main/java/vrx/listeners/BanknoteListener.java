/*
 * Turns a right-click with a marked item into money. An item whose meta holds a double under the
 * plugin's banknote_value key is used up one at a time, and its value is added to the holder's
 * balance, with a message and a log line.
 */
package vrx.listeners;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

import vrx.economy;

/**
 * Redeems a banknote made by /withdraw when its holder right-clicks with it.
 */
public class BanknoteListener implements Listener {
    private final economy plugin;
    private final NamespacedKey valueKey;

    public BanknoteListener(economy plugin) {
        this.plugin = plugin;
        // The key is namespaced by the plugin, so only values stored under this plugin's key are
        // read as banknote values.
        this.valueKey = new NamespacedKey(plugin, "banknote_value");
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Left-clicks and physical actions pass through untouched.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) return;

        Double value = item.getItemMeta().getPersistentDataContainer().get(valueKey, PersistentDataType.DOUBLE);
        // Items without the key are ordinary items, and their event is left alone.
        if (value == null) return;

        // Cancelling keeps the click from also acting as a normal use of the item.
        event.setCancelled(true);
        Player player = event.getPlayer();
        // Only one note of a stack is used up; at 0 the slot empties.
        item.setAmount(item.getAmount() - 1);
        plugin.addBalance(player, value);
        player.sendMessage(plugin.getMessage("banknote_redeemed", true, "%amount%", plugin.formatCurrency(value)));
        plugin.getTransactionLogger().log("BANKNOTE", player.getName() + " redeemed a banknote worth " + value);
    }
}
