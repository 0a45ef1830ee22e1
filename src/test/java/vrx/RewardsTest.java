/*
 * Exercises banknotes from /withdraw, the /daily reward, /sellhand with prices that fall as items
 * sell and recover over ticks, and bounties paid out on kills, all by matching the exact chat
 * lines. Several tests change the live configuration with plugin().getConfig().set(...) partway
 * through, and the next command sees the new value without a reload. Lines of the form "tick n"
 * advance the server clock that drives the cooldowns and the price recovery.
 */
package vrx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

class RewardsTest extends ServerHarness {

    @Test
    void withdrawMakesANoteThatRedeemsOnce() {
        // The inventory listing shows the note in slot 0 with its name and lore.
        List<String> printed = run("@Alice /withdraw 40", "@Alice inv");
        assertTrue(printed.contains("  0: PAPER x1 \"Banknote (40 $ Dollars)\" | Signed by Alice | Right-click to redeem"), printed::toString);
        // 100 - 40 = 60 is taken when the note is made.
        expectBalance("Alice", "60 $ Dollars");
        expect("[Alice] [VRX] You redeemed a banknote worth 40 $ Dollars.", "@Alice use");
        // A second use prints nothing, because the note was used up by the first.
        assertEquals(List.of(), run("@Alice use"));
        // 60 + 40 = 100.
        expectBalance("Alice", "100 $ Dollars");
    }

    @Test
    void withdrawRefusesShortFundsAFullInventoryAndWhenDisabled() {
        expect("[Alice] [VRX] You do not have enough money.", "@Alice /withdraw 101");
        // Zero is refused like a negative amount.
        expect("[Alice] [VRX] The amount must be greater than zero.", "@Alice /withdraw 0");
        // All 36 inventory slots now hold stone, so the note has nowhere to go.
        fillInventory("Alice");
        expect("[Alice] [VRX] Your inventory is full.", "@Alice /withdraw 10");
        // No money is taken when the note cannot be handed out.
        expectBalance("Alice", "100 $ Dollars");
        plugin().getConfig().set("banknotes.enabled", false);
        expect("[Alice] [VRX] Banknotes are disabled.", "@Alice /withdraw 10");
    }

    @Test
    void dailyPaysOnceADayAndCanBeTurnedOff() {
        // The default reward is 50.
        expect("[Alice] [VRX] You claimed your daily reward of 50 $ Dollars.", "@Alice /daily");
        List<String> again = run("@Alice /daily");
        // The cooldown is just under 24 hours; the seconds are matched loosely because real time
        // passes between the two commands.
        assertTrue(again.get(0).matches("\\[Alice] \\[VRX] You can claim your next daily reward in 23h 59m \\d+s\\."), again::toString);
        // 100 + 50: the second claim paid nothing.
        expectBalance("Alice", "150 $ Dollars");
        plugin().getConfig().set("daily_rewards.enabled", false);
        expect("[Alice] [VRX] Daily rewards are disabled.", "@Alice /daily");
    }

    @Test
    void sellhandPriceDropsWithSalesAndRecoversEveryHour() {
        // 128 = 64 coal at 2 each, with the multiplier still at 1 for the whole stack.
        expect("[Alice] [VRX] You sold 64x coal for 128 $ Dollars.", "@Alice hold COAL 64", "@Alice /sellhand");
        // 123.90 = 64 × 2 × 0.968, so the first 64 sales lowered the multiplier by 0.032.
        expect("[Alice] [VRX] You sold 64x coal for 123.90 $ Dollars.", "@Alice hold COAL 64", "@Alice /sellhand");
        // 71,999 ticks is one short of the 72,000 in an hour at 20 ticks per second, so no
        // recovery has happened yet and one coal sells for 1.87.
        expect("[Alice] [VRX] You sold 1x coal for 1.87 $ Dollars.", "tick 71999", "@Alice hold COAL", "@Alice /sellhand");
        // The last tick completes the hour and the price rises by 0.10, which is a 0.05 step in
        // the multiplier at a base price of 2.
        expect("[Alice] [VRX] You sold 1x coal for 1.97 $ Dollars.", "tick 1", "@Alice hold COAL", "@Alice /sellhand");
        // Stone has no sell price.
        expect("[Alice] [VRX] This item cannot be sold.", "@Alice hold STONE", "@Alice /sellhand");
        // Holding air counts as an empty hand.
        expect("[Alice] [VRX] You are not holding anything.", "@Alice hold AIR", "@Alice /sellhand");
    }

    @Test
    void multiplierStopsAtTheFloorAndRecoversToAtMostOne() {
        FileConfiguration config = plugin().getConfig();
        // Floor 0.5, drop 0.01 per item and recovery 0.4 per hour apply from the next sale on.
        config.set("dynamic_pricing.min_multiplier", 0.5);
        config.set("dynamic_pricing.drop_per_item", 0.01);
        config.set("dynamic_pricing.recovery_per_hour", 0.4);
        // 64 diamonds would push the multiplier to 1 - 0.64 = 0.36, below the floor, so it stops
        // at 0.5.
        run("@Alice hold DIAMOND 64", "@Alice /sellhand");
        // 50 is half the diamond's full price of 100.
        expect("[Alice] [VRX] You sold 1x diamond for 50 $ Dollars.", "@Alice hold DIAMOND", "@Alice /sellhand");
        // 144,000 ticks is two hours, and 0.5 + 2 × 0.4 = 1.3 is capped at 1, so the full 100 is
        // paid.
        expect("[Alice] [VRX] You sold 1x diamond for 100 $ Dollars.", "tick 144000", "@Alice hold DIAMOND", "@Alice /sellhand");
    }

    @Test
    void bountyIsPlacedCheckedListedAndPaidToTheKiller() {
        // Alice needs 1000 to fund both bounties, 200 + 300.
        run("@Alice join", "@Bob join", "@Carol join", "eco set Alice 1000");
        expect("[broadcast] Alice placed a bounty of 200 $ Dollars on Bob!", "@Alice /bounty add Bob 200");
        run("@Alice /bounty add Carol 300");
        expect("[Alice] [VRX] The bounty on Bob is 200 $ Dollars.", "@Alice /bounty check Bob");
        // Without a name, check reports the caller's own bounty.
        expect("[Bob] [VRX] The bounty on you is 200 $ Dollars.", "@Bob /bounty check");
        assertEquals(List.of("[Alice] --- Highest bounties ---", "[Alice] #1 Carol - 300 $ Dollars",
                "[Alice] #2 Bob - 200 $ Dollars"), run("@Alice /bounty top"));
        // Killing Bob pays Carol the bounty on Bob only; the bounty on Carol is untouched.
        expect("[broadcast] Carol claimed the bounty of 200 $ Dollars on Bob!", "@Carol kill Bob");
        // 100 + 200 = 300 for Carol.
        expectBalance("Carol", "300 $ Dollars");
        // 1000 - 200 - 300 = 500: bounty money leaves the placer when it is placed, not when it is
        // claimed.
        expectBalance("Alice", "500 $ Dollars");
        // A claimed bounty is removed.
        expect("[Bob] [VRX] There is no bounty on you.", "@Bob /bounty check");
    }

    @Test
    void bountyRefusalsAndKillsThatPayNothing() {
        run("@Bob join");
        expect("[Alice] [VRX] The smallest bounty is 100 $ Dollars.", "@Alice /bounty add Bob 99");
        expect("[Alice] [VRX] You cannot place a bounty on yourself.", "@Alice /bounty add Alice 100");
        // 101 is more than Alice's 100.
        expect("[Alice] [VRX] You do not have enough money.", "@Alice /bounty add Bob 101");
        run("@Alice /bounty add Bob 100");
        // Killing yourself prints only the death line and claims nothing.
        assertEquals(List.of("[broadcast] Bob was slain by Bob"), run("@Bob kill Bob"));
        // With bounties off, both the command and kill payouts stop.
        plugin().getConfig().set("bounties.enabled", false);
        expect("[Carol] [VRX] Bounties are disabled.", "@Carol /bounty top");
        assertEquals(List.of("[broadcast] Bob was slain by Carol"), run("@Carol kill Bob"));
        plugin().getConfig().set("bounties.enabled", true);
        // The bounty is still 100 after the self-kill and the kill while disabled, so neither used
        // it up.
        expect("[Carol] [VRX] The bounty on Bob is 100 $ Dollars.", "@Carol /bounty check Bob");
    }
}
