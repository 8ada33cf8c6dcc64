// Stand-in for a Minecraft server running Bukkit plug-ins: it loads them, then reads the lines that
// players and the console type. Not Bukkit's server; only what FriendZ needs to run.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

    /** Every player who has joined since the start, by lower-case name. */
    final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PrintStream out;
    private final CommandSender console;

    /** Loads each plug-in (a jar or a classes folder) by its plugin.yml, with its data in pluginsFolder, and enables it. */
    public Server(File pluginsFolder, PrintStream out, File... pluginSources) throws Exception {
        this.out = out;
        this.console = message -> out.println("[Console] " + message);
        Bukkit.server = this;
        for (File source : pluginSources) {
            plugins.add(JavaPlugin.load(this, source, pluginsFolder));
        }
        for (JavaPlugin plugin : plugins) {
            plugin.onEnable();
        }
    }

    /** Started in the folder that holds plugins/: loads its jars, then reads standard input. */
    public static void main(String[] args) throws Exception {
        File pluginsFolder = new File("plugins");
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        new Server(pluginsFolder, System.out, jars == null ? new File[0] : jars)
            .run(new BufferedReader(new InputStreamReader(System.in)));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Reads typed lines until "stop" or the end of input, then disables the plug-ins. */
    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            // Runs of spaces count as one here; Bukkit splits a command on each single space, so
            // it can pass empty arguments.
            type(line.trim().split("\\s+"));
        }
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
    }

    private void type(String[] words) {
        if (words[0].startsWith("/")) {
            dispatch(console, words[0].substring(1), Arrays.copyOfRange(words, 1, words.length));
            return;
        }
        switch (words[0]) {
            case "join" -> {
                Player player = known(words[1]);
                player.online = true;
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> known(words[1]).online = false;
            case "op" -> known(words[1]).op = true;
            default -> {
                Player player = Bukkit.getPlayer(words[0]);
                if (player == null) {
                    out.println("[Server] " + words[0] + " is not online.");
                } else {
                    dispatch(player, words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
                }
            }
        }
    }

    private Player known(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new Player(name, out));
    }

    private void dispatch(CommandSender sender, String label, String[] args) {
        for (JavaPlugin plugin : plugins) {
            // Only command names are matched, lower-cased; Bukkit also matches aliases declared in
            // plugin.yml.
            Command command = plugin.getCommand(label.toLowerCase());
            if (command != null) {
                command.execute(sender, label, args);
                return;
            }
        }
        sender.sendMessage("Unknown command: /" + label);
    }
}
