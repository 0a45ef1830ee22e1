// Stand-in server's start: loads a plug-in jar as a server does and reads console lines from stdin.
// Usage: Main <plugin.jar> [folder]   (the data folder is <folder>/plugins/<name>/)
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        Server server = new Server(new File(args.length > 1 ? args[1] : "."), System.out::println);
        URL jar = new File(args[0]).toURI().toURL();
        server.load(new URLClassLoader(new URL[] {jar}, Main.class.getClassLoader()));
        // Piped-in lines are echoed so that the output reads as a transcript.
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            if (echo && !line.isBlank()) server.print("> " + line);
            server.run(line);
        }
        if (server.isRunning()) server.stop();
    }
}
