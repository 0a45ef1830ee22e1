/*
 * Tests trading through the trade window: a /trade request, acceptance, denial or expiry, placing
 * items and money by clicking window and inventory slots, and completion once both sides are
 * ready. Cancelling by closing the window returns offered items, and items that do not fit in a
 * full inventory are dropped in the world. Trading with Server gets an answer after a delay, and
 * the test accepts either outcome.
 */
package vrx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TradeTest extends ServerHarness {

    @Test
    void playersTradeItemsAndMoneyWhenBothAreReady() {
        run("@Bob join", "@Alice hold DIAMOND 3", "@Bob hold EMERALD 2");
        expect("[Bob] [VRX] Alice wants to trade. Type /trade accept Alice or /trade deny Alice.", "@Alice /trade Bob");
        run("@Bob /trade accept Alice", "@Alice click 54", "@Alice click 0", "@Bob click 54", "@Bob click 5",
                "@Alice select 1", "@Alice hold EMERALD", "@Alice click 55", "@Alice click 55 double");
        // The listing proves the emeralds sit in Alice's inventory slot 5 at this point.
        expect("  5: EMERALD x2", "@Alice inv");
        run("@Alice click 55", "@Alice click 36", "@Alice click 45");
        List<String> done = run("@Bob click 53");
        assertTrue(done.contains("[Alice] [VRX] The trade is complete."), done::toString);
        expect("  0: EMERALD x2", "@Alice inv");
        expect("  0: DIAMOND x3", "@Bob inv");
        // Alice 100 - 10 = 90 and Bob 100 + 10 = 110: the money offered in the window moved with
        // the items.
        expectBalance("Alice", "90 $ Dollars");
        expectBalance("Bob", "110 $ Dollars");

        run("@Alice /trade Bob", "@Bob /trade accept Alice", "@Alice click 54", "@Alice click 0", "@Alice click 45");
        fillInventory("Bob");
        // Bob's inventory is full, so the emeralds he receives are dropped at the printed
        // location.
        expect("[world] EMERALD x2 dropped at 0, 64, 0", "@Bob click 53");
    }

    @Test
    void serverAnswersAnOfferAfterTwoSeconds() {
        List<String> window = run("@Alice /trade Server");
        // Slots 5 to 8 of the listing hold the Server's offered items; substring(5) strips the
        // two-space, index and colon prefix.
        List<String> loot = window.stream().filter(line -> line.matches("  [5-8]: .*")).map(line -> line.substring(5)).toList();
        // The Server's offered money is read from the lore of slot 44.
        String serverMoney = window.stream().filter(line -> line.startsWith("  44: ")).findFirst().orElseThrow()
                .replaceAll(".*Server's Money: (\\d+) .*", "$1");
        expect("[Alice] [VRX] The Server is examining your offer...", "@Alice click 45");
        // No answer comes in 39 ticks; the 40th tick, two seconds at 20 ticks per second, brings
        // it.
        assertEquals(List.of(), run("tick 39"));
        List<String> answer = run("tick 1");
        // The Server may accept or reject, so both outcomes are checked.
        if (answer.contains("[Alice] [VRX] The Server accepted the trade!")) {
            assertTrue(answer.contains("[Alice] [VRX] The trade is complete."));
            List<String> inventory = run("@Alice inv");
            loot.forEach(item -> assertTrue(inventory.stream().anyMatch(line -> line.endsWith(": " + item)), item));
            expectBalance("Alice", (100 + Integer.parseInt(serverMoney)) + " $ Dollars");
        } else {
            assertEquals(List.of("[Alice] [VRX] The Server rejected your offer!", "[Alice] [VRX] The trade was cancelled."), answer);
            expectBalance("Alice", "100 $ Dollars");
        }
    }

    @Test
    void requestsExpireOrAreDeniedAndClosingTheWindowReturnsItems() {
        // After 1200 ticks (60 seconds) the request has expired.
        run("@Bob join", "@Alice /trade Bob", "tick 1200");
        expect("[Bob] [VRX] You have no trade request from that player.", "@Bob /trade accept Alice");
        run("@Alice /trade Bob");
        List<String> denied = run("@Bob /trade deny Alice");
        assertTrue(denied.contains("[Alice] [VRX] Bob denied your trade request."), denied::toString);
        expect("[Bob] [VRX] You have no trade request from that player.", "@Bob /trade accept Alice");
        expect("[Alice] [VRX] You cannot trade with yourself.", "@Alice /trade Alice");

        run("@Alice /trade Bob", "@Bob /trade accept Alice", "@Alice hold DIAMOND", "@Alice click 54", "@Alice click 0");
        // Either side closing the window cancels the trade and returns the offered items.
        expect("[Alice] [VRX] The trade was cancelled.", "@Bob close");
        expect("  0: DIAMOND x1", "@Alice inv");
        run("@Alice /trade Bob", "@Bob /trade accept Alice", "@Alice click 54", "@Alice click 0");
        fillInventory("Alice");
        // Alice's inventory is full, so her returned diamond is dropped instead.
        expect("[world] DIAMOND x1 dropped at 0, 64, 0", "@Bob close");
    }
}
