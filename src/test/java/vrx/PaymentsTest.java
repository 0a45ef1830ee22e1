/*
 * Drives the economy plug-in with command lines and checks the exact chat lines it prints. The
 * tests cover balances, payments (direct, held for offline players, blocked by /paytoggle, or
 * picked from a window of heads), the richest-players list, admin /eco commands and config reload,
 * the Vault provider, currency and time formatting, tab completion and the transaction log. Each
 * test gets a new server in its own temporary folder, so players start at 100 $ Dollars. Within a
 * test the order of lines matters, because each command sees the balances and toggles the earlier
 * ones left.
 */
package vrx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.Test;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

class PaymentsTest extends ServerHarness {

    @Test
    void moneyShowsOwnAndOtherBalances() {
        // Bob joins first so that the console's eco set, which has no @ prefix, can find him by
        // name.
        run("@Bob join", "eco set Bob 250");
        expectBalance("Alice", "100 $ Dollars");
        // With a name, /money reports that player's balance; an unknown name gets the not-found
        // line.
        expect("[Alice] [VRX] Bob's balance: 250 $ Dollars", "@Alice /money Bob");
        expect("[Alice] [VRX] Player Nobody was not found.", "@Alice /money Nobody");
        // Without an @ prefix the line runs as the console, which /money refuses because it needs
        // a player.
        expect("[console] [VRX] Only players can use this command.", "money");
    }

    @Test
    void payMovesMoneyToAnOnlinePlayer() {
        run("@Bob join");
        // The returned list holds every line printed during the command, so both the sender's and
        // the receiver's notices can be checked from it.
        List<String> printed = run("@Alice /pay Bob 25");
        assertTrue(printed.contains("[Alice] [VRX] You sent 25 $ Dollars to Bob."));
        assertTrue(printed.contains("[Bob] [VRX] You received 25 $ Dollars from Alice."));
        // 100 - 25 = 75 for Alice and 100 + 25 = 125 for Bob.
        expectBalance("Alice", "75 $ Dollars");
        expectBalance("Bob", "125 $ Dollars");
    }

    @Test
    void payToAnOfflinePlayerIsMailedAndShownOnceOnJoin() {
        // Bob is offline for both the payment and the admin gift, and neither is refused as an
        // unknown player.
        run("@Bob join", "@Bob quit", "@Alice /pay Bob 30", "eco give Bob 5");
        // On rejoin the held notices appear under one header, in the order they happened.
        assertEquals(List.of("[server] Bob joined", "[Bob] --- While you were away ---",
                "[Bob] [VRX] You received 30 $ Dollars from Alice.", "[Bob] [VRX] An admin gave you 5 $ Dollars."), run("@Bob join"));
        // 100 + 30 + 5 = 135.
        expectBalance("Bob", "135 $ Dollars");
        // A second rejoin prints only the join and leave lines, so the held notices are delivered
        // only once.
        assertEquals(List.of("[server] Bob left", "[server] Bob joined"), run("@Bob quit", "@Bob join"));
    }

    @Test
    void payRefusesSelfUnknownBadAmountsAndShortFunds() {
        run("@Bob join");
        // The checks run in this order: self, unknown name, unparsable amount, non-positive
        // amount, then funds.
        expect("[Alice] [VRX] You cannot pay yourself.", "@Alice /pay Alice 5");
        expect("[Alice] [VRX] Player Nobody was not found.", "@Alice /pay Nobody 5");
        // NaN parses as a double but is still refused as not valid, like the text abc.
        expect("[Alice] [VRX] That is not a valid amount.", "@Alice /pay Bob NaN");
        expect("[Alice] [VRX] That is not a valid amount.", "@Alice /pay Bob abc");
        expect("[Alice] [VRX] The amount must be greater than zero.", "@Alice /pay Bob -5");
        // 100.01 is one cent more than Alice's 100, so the funds check is exact to the cent.
        expect("[Alice] [VRX] You do not have enough money.", "@Alice /pay Bob 100.01");
        // Bob still has 100, so no refused payment moved any money.
        expectBalance("Bob", "100 $ Dollars");
    }

    @Test
    void paytoggleBlocksPaymentsUntilToggledBack() {
        run("@Bob join");
        // /paytoggle flips one flag per player: the first call stops payments and the second
        // allows them again.
        expect("[Bob] [VRX] You no longer accept payments.", "@Bob /paytoggle");
        expect("[Alice] [VRX] Bob does not accept payments.", "@Alice /pay Bob 10");
        expect("[Bob] [VRX] You accept payments again.", "@Bob /paytoggle");
        expect("[Alice] [VRX] You sent 10 $ Dollars to Bob.", "@Alice /pay Bob 10");
    }

    @Test
    void payWindowPaysTheClickedHeadWithTheAmountTypedInChat() {
        run("@Bob join", "@Carol join");
        // With no arguments, /pay opens a window; its listing prints each slot as index, material,
        // count, name and lore.
        List<String> window = run("@Alice /pay");
        assertTrue(window.contains("  0: PLAYER_HEAD x1 \"Bob\" | Click to send money!"));
        assertTrue(window.contains("  1: PLAYER_HEAD x1 \"Carol\" | Click to send money!"));
        // Clicking a head records the target and asks for the amount in chat.
        expect("[Alice] [VRX] Type in chat how much to send to Bob.", "@Alice click 0");
        // The next chat line is taken as the amount and is not shown as normal chat.
        List<String> chat = run("@Alice chat 25");
        assertTrue(chat.contains("[Bob] [VRX] You received 25 $ Dollars from Alice."));
        assertFalse(chat.contains("<Alice> 25"));
        // The prompt is used up by one message, so later chat goes through as usual.
        expect("<Alice> hello", "@Alice chat hello");
        expectBalance("Bob", "125 $ Dollars");
    }

    @Test
    void baltopRanksHighestFirst() {
        // The balances are set out of join order (50, 300, 200), so the ranking must sort by
        // amount: Bob, Carol, Alice.
        run("@Alice join", "@Bob join", "@Carol join", "eco set Alice 50", "eco set Bob 300", "eco set Carol 200");
        assertEquals(List.of("[Alice] --- Richest players ---", "[Alice] #1 Bob - 300 $ Dollars",
                "[Alice] #2 Carol - 200 $ Dollars", "[Alice] #3 Alice - 50 $ Dollars"), run("@Alice /baltop"));
    }

    @Test
    void ecoGivesTakesSetsAndReloads() throws Exception {
        run("@Bob join");
        // 100 + 50 = 150.
        expect("[console] [VRX] Gave 50 $ Dollars to Bob. New balance: 150 $ Dollars", "eco give Bob 50");
        // Taking 500 from 150 leaves 0 instead of being refused or going negative.
        expect("[console] [VRX] Took 500 $ Dollars from Bob. New balance: 0 $ Dollars", "eco take Bob 500");
        // An amount of exactly 1 uses the singular currency name.
        expect("[console] [VRX] Set Bob's balance to 1 $ Dollar", "eco set Bob 1");
        Path config = folder.resolve("plugins/VRXEconomy/config.yml");
        // The plural name is changed in config.yml on disk, and the plug-in only picks it up after
        // eco reload.
        Files.writeString(config, Files.readString(config).replace("plural: Dollars", "plural: Coins"));
        expect("[console] [VRX] The plug-in was reloaded.", "eco reload");
        expect("[console] [VRX] Set Bob's balance to 5 $ Coins", "eco set Bob 5");
        expectBalance("Bob", "5 $ Coins");
        run("@Bob quit");
        // eco take works on Bob after he quits: 5 - 2 = 3.
        expect("[console] [VRX] Took 2 $ Coins from Bob. New balance: 3 $ Coins", "eco take Bob 2");
    }

    @Test
    void ecoNeedsThePermissionAPlayerAndAValidAmount() {
        run("@Bob join");
        // Bob is refused without permission; once opped he may give to himself: 100 + 5 = 105.
        expect("[Bob] [VRX] You do not have permission to do that.", "@Bob /eco give Bob 5");
        run("op Bob");
        expect("[Bob] [VRX] Gave 5 $ Dollars to Bob. New balance: 105 $ Dollars", "@Bob /eco give Bob 5");
        // Infinity is refused as not valid rather than treated as a huge positive amount.
        expect("[console] [VRX] That is not a valid amount.", "eco give Bob Infinity");
        expect("[console] [VRX] The amount must be greater than zero.", "eco give Bob -1");
        expect("[console] [VRX] Player Nobody was not found.", "eco give Nobody 1");
        // A missing amount gives the usage text instead of an error.
        expect("[console] [VRX] Usage: /eco <give|take|set> <player> <amount> or /eco reload", "eco give Bob");
    }

    @Test
    void vaultProviderWorksOnTheSameBalances() {
        run("@Alice join");
        // The plug-in's Economy is loaded from the services manager, and it shares the accounts
        // that /money reads.
        Economy vault = Bukkit.getServicesManager().load(Economy.class);
        OfflinePlayer alice = Bukkit.getPlayerExact("Alice");
        // Depositing 50 takes Alice to 150.
        assertTrue(vault.depositPlayer(alice, 50).transactionSuccess());
        expectBalance("Alice", "150 $ Dollars");
        // Withdrawing 151 from 150 fails here, unlike eco take, which clamps to zero.
        assertEquals(ResponseType.FAILURE, vault.withdrawPlayer("Alice", 151).type);
        assertEquals(ResponseType.FAILURE, vault.withdrawPlayer(alice, -1).type);
        // The response carries the new balance: 150 - 10 = 140.
        assertEquals(140.0, vault.withdrawPlayer(alice, 10).balance);
        expectBalance("Alice", "140 $ Dollars");
        // The provider's format matches what /money prints.
        assertEquals("140 $ Dollars", vault.format(vault.getBalance("Alice")));
        // Bank operations are answered as not implemented.
        assertEquals(ResponseType.NOT_IMPLEMENTED, vault.createBank("bank", alice).type);
    }

    @Test
    void formatsCurrencyAndTime() {
        economy plugin = plugin();
        assertEquals("5 $ Dollars", plugin.formatCurrency(5));
        // Whole amounts print with no decimals and other amounts with two.
        assertEquals("2.50 $ Dollars", plugin.formatCurrency(2.5));
        assertEquals("1 $ Dollar", plugin.formatCurrency(1));
        // 3,725,000 ms is 3,725 s, which is 1 h (3,600 s), 2 m (120 s) and 5 s.
        assertEquals("1h 2m 5s", plugin.formatTime(3_725_000));
        // 93,600,000 ms is 93,600 s, exactly 26 hours; hours are not rolled into days.
        assertEquals("26h 0m 0s", plugin.formatTime(93_600_000));
    }

    @Test
    void tabCompletesSubcommandsAmountsAndOnlineNames() {
        run("@Bob join", "@Bella join");
        // Both online names starting with B are offered for /pay.
        expect("[tab] Bob, Bella", "@Alice tab /pay B");
        expect("[tab] Bob", "@Alice tab /money Bo");
        expect("[tab] sell", "@Alice tab /ah s");
        expect("[tab] add, check, top", "@Alice tab /bounty ");
        // Amount suggestions are filtered by the typed prefix 5, leaving 50 and 500.
        expect("[tab] 50, 500", "@Alice tab /withdraw 5");
        // A player without permission gets no /eco subcommands; after op Alice gets all four.
        expect("[tab] ", "@Alice tab /eco ");
        run("op Alice");
        expect("[tab] give, take, set, reload", "@Alice tab /eco ");
    }

    @Test
    void moneyCommandsWriteTheTransactionLog() throws Exception {
        // Six commands that move money are mixed with join and hold, which move none.
        run("@Bob join", "@Alice /pay Bob 5", "eco give Bob 1", "@Alice /daily", "@Alice hold COAL", "@Alice /sellhand",
                "@Alice /withdraw 10", "@Alice use");
        List<String> log = Files.readAllLines(folder.resolve("plugins/VRXEconomy/transactions.log"));
        List<String> types = List.of("PAY", "ECO", "DAILY", "SELLHAND", "WITHDRAW", "BANKNOTE");
        // There is exactly one log line per money-moving command, so join and hold write nothing.
        assertEquals(types.size(), log.size(), log::toString);
        for (int i = 0; i < types.size(); i++) {
            // Each line starts with a bracketed timestamp in yyyy-MM-dd HH:mm:ss form, then the
            // bracketed type tag.
            assertTrue(log.get(i).matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] \\[" + types.get(i) + "] .+"), log.get(i));
        }
        // The logged amount is the raw number 5.0, not the formatted currency text.
        assertTrue(log.get(0).endsWith("Alice sent 5.0 to Bob"));
    }
}
