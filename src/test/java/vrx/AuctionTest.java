/*
 * Exercises the auction house end to end through the harness's scripted player actions. It covers
 * listing, buying, cancelling, price checks, a single sale per listing, paging, filtering and
 * sorting, persistence over a restart, and the Discord post for sales at or above the minimum
 * price. The expected balances imply a starting balance of 100; for example, Alice ends at 600
 * after one sale for 500.
 */
package vrx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class AuctionTest extends ServerHarness {

    @Test
    void itemIsListedBoughtAndCancelled() {
        // Only Bob is given money, and Alice keeps the starting balance.
        run("@Bob join", "eco set Bob 1000");
        expect("[Alice] [VRX] Your item is listed for 500 $ Dollars.", "@Alice hold DIAMOND_SWORD", "@Alice /ah sell 500");
        expect("  0: DIAMOND_SWORD x1 | ------------------- | Price: 500 $ Dollars | Seller: Alice | ------------------- | Click to BUY!", "@Bob /ah");
        List<String> bought = run("@Bob click 0");
        assertTrue(bought.contains("[Bob] [VRX] You bought the item for 500 $ Dollars."), bought::toString);
        assertTrue(bought.contains("[Alice] [VRX] Bob bought your item for 500 $ Dollars."));
        expect("  54: DIAMOND_SWORD x1", "@Bob inv");
        // The seller has 100 + 500 = 600, and the buyer 1000 - 500 = 500 below.
        expectBalance("Alice", "600 $ Dollars");
        expectBalance("Bob", "500 $ Dollars");

        run("@Alice hold APPLE", "@Alice /ah sell 5");
        // Clicking your own listing cancels it instead of buying, and the apple comes back to the
        // inventory.
        expect("[Alice] [VRX] Your listing was cancelled and the item returned.", "@Alice /ah", "@Alice click 0");
        expect("  54: APPLE x1", "@Alice inv");
    }

    @Test
    void sellRefusesEmptyHandsAndBadPricesAndKeepsTheItem() {
        // Nothing is held yet, so the empty-hand check answers first.
        expect("[Alice] [VRX] Hold the item you want to sell.", "@Alice /ah sell 5");
        run("@Alice hold DIAMOND");
        expect("[Alice] [VRX] That is not a valid amount.", "@Alice /ah sell abc");
        // Infinity parses as a double, so this checks that non-finite prices are refused like
        // unparsable text.
        expect("[Alice] [VRX] That is not a valid amount.", "@Alice /ah sell Infinity");
        expect("[Alice] [VRX] The amount must be greater than zero.", "@Alice /ah sell 0");
        expect("[Alice] [VRX] Usage: /ah or /ah sell <price>", "@Alice /ah buy 5");
        // After all the refusals the diamond is still in the first slot, so no failed sell removed
        // it.
        expect("  0: DIAMOND x1", "@Alice inv");
    }

    @Test
    void listingIsSoldOnlyOnceAndOnlyToWhoCanPay() {
        run("@Bob join", "@Carol join", "eco set Bob 1000", "@Alice hold DIAMOND", "@Alice /ah sell 300", "@Bob /ah", "@Carol /ah");
        // Carol has the starting 100, which is below the price of 300.
        expect("[Carol] [VRX] You cannot afford this item.", "@Carol click 0");
        run("eco set Carol 1000", "@Bob click 0");
        // Bob bought first, so Carol's second click finds the listing gone and her balance stays
        // at 1000.
        expect("[Carol] [VRX] That listing is no longer available.", "@Carol click 0");
        expectBalance("Carol", "1000 $ Dollars");
        // 100 + 300 = 400 shows that Alice was paid only once.
        expectBalance("Alice", "400 $ Dollars");
    }

    @Test
    void pagesFilterAndSortChangeTheWindow() {
        // 45 stones at prices 1 to 45 plus one apple make 46 listings. The apple is newest, so it
        // opens page 1, and the oldest stone, priced 1, starts page 2.
        for (int price = 1; price <= 45; price++) run("@Alice hold STONE", "@Alice /ah sell " + price);
        run("@Alice hold APPLE", "@Alice /ah sell 100");
        List<String> first = run("@Bob /ah");
        assertEquals("[Bob] window: Auction House (Page 1/2)", first.get(first.size() - 49));
        assertTrue(first.get(first.size() - 48).startsWith("  0: APPLE x1"));
        // Slot 53 moves to the next page, and slot 45 back to the previous one below.
        List<String> second = run("@Bob click 53");
        assertTrue(second.contains("[Bob] window: Auction House (Page 2/2)"));
        // At a price of 1 the singular currency name is expected.
        assertTrue(second.get(1).startsWith("  0: STONE x1 | ------------------- | Price: 1 $ Dollar |"), second.get(1));
        expect("[Bob] window: Auction House (Page 1/2)", "@Bob click 45");

        // Slot 48 steps the category filter; after three steps only the apple is left, so the
        // window has a single page.
        List<String> food = run("@Bob click 48", "@Bob click 48", "@Bob click 48");
        List<String> foodWindow = food.subList(food.lastIndexOf("[Bob] window: Auction House (Page 1/1)"), food.size());
        assertEquals(4, foodWindow.size(), foodWindow::toString);
        assertTrue(foodWindow.get(1).startsWith("  0: APPLE x1"));
        // One more filter step and a click on slot 50 set the filter to Blocks & Other and put the
        // cheapest stone first; a second click on 50 puts the 45 price first.
        List<String> lowFirst = run("@Bob click 48", "@Bob click 50");
        assertTrue(lowFirst.contains("  48: HOPPER x1 \"Category Filter\" | Current: Blocks & Other | Click to change category!"));
        assertTrue(lowFirst.get(lowFirst.size() - 47).contains("Price: 1 $ Dollar |"), lowFirst.get(lowFirst.size() - 47));
        List<String> highFirst = run("@Bob click 50");
        assertTrue(highFirst.get(1).contains("Price: 45 $ Dollars"), highFirst.get(1));
    }

    @Test
    void listingsAndBalancesOutliveARestart() throws Exception {
        // Withdrawing 40 from 250 leaves 210, and the banknote then held in hand is what gets
        // listed for 70.
        run("@Alice join", "eco set Alice 250", "@Alice /withdraw 40", "@Alice /ah sell 70");
        restart();
        // The banknote's name and lore must survive the trip through the database and the restart.
        expect("  0: PAPER x1 \"Banknote (40 $ Dollars)\" | Signed by Alice | Right-click to redeem | ------------------- "
                + "| Price: 70 $ Dollars | Seller: Alice | ------------------- | Click to BUY!", "@Bob /ah");
        expectBalance("Alice", "210 $ Dollars");
    }

    @Test
    void salesAtTheMinimumPriceArePostedToTheWebhook() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the webhook
        // URL.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with a length of -1 answers with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try {
            FileConfiguration config = plugin().getConfig();
            config.set("discord.enabled", true);
            config.set("discord.webhook_url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook");
            config.set("discord.min_price", 1000.0);
            run("@Bob join", "eco set Bob 5000", "@Alice hold DIAMOND", "@Alice /ah sell 999", "@Alice hold EMERALD",
                    "@Alice /ah sell 1000", "@Bob /ah", "@Bob click 0", "@Bob /ah", "@Bob click 0");
            // The 999 sale is below the 1000 minimum, so exactly one post, for the 1000 sale, is
            // expected.
            assertEquals(List.of("{\"content\":\"**Bob** bought an item from **Alice** for **1000 $ Dollars**\"}"), posts);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            receiver.stop(0);
        }
    }
}
