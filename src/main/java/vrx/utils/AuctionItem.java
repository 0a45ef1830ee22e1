package vrx.utils;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One auction house listing as stored in the database.
 */
public class AuctionItem {
    /**
     * The auctions row id that getAuctionItem and removeAuctionItem look up.
     */
    public final int id;
    public final UUID seller;
    public final ItemStack item;
    public final double price;

    public AuctionItem(int id, UUID seller, ItemStack item, double price) {
        this.id = id;
        this.seller = seller;
        this.item = item;
        this.price = price;
    }
}
