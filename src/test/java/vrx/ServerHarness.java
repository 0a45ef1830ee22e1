/*
 * Shared base for the plug-in tests. Before each test it builds a server in a fresh temporary
 * folder, loads the plug-in with the test's class loader, and gathers every printed line into one
 * list; after each test it stops the server. The helpers feed command lines to the server and
 * return, or assert on, only the lines printed since that call began.
 */
package vrx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Enables the plug-in on the stand-in server and drives it with console lines. */
abstract class ServerHarness {
    @TempDir
    Path folder;
    Server server;
    final List<String> output = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder.toFile(), output::add);
        server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        // The guard skips stop when the server is no longer running.
        if (server.isRunning()) server.stop();
    }

    void restart() throws Exception {
        stop();
        start();
    }

    economy plugin() {
        return (economy) Bukkit.getPluginManager().getPlugin("VRXEconomy");
    }

    /** Runs the lines and returns what they printed. */
    List<String> run(String... lines) {
        // The current size marks where this call's lines begin.
        int from = output.size();
        for (String line : lines) server.run(line);
        // The slice is copied because subList is a view that later output would change.
        return new ArrayList<>(output.subList(from, output.size()));
    }

    void expect(String expected, String... lines) {
        List<String> printed = run(lines);
        assertTrue(printed.contains(expected), () -> "expected <" + expected + "> in " + printed);
    }

    void fillInventory(String player) {
        // Selecting each of the 36 slots and holding stone there fills the whole inventory.
        for (int slot = 0; slot < 36; slot++) run("@" + player + " select " + slot, "@" + player + " hold STONE");
    }

    void expectBalance(String player, String balance) {
        expect("[" + player + "] [VRX] Your balance: " + balance, "@" + player + " /money");
    }
}
