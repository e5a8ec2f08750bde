// Stand-in for the Minecraft server (Paper) that loads the plug-in: started with `java -jar` in a
// server folder, it loads each plug-in in ./plugins, enables them, runs a main loop at 20 ticks a
// second and takes console commands from standard input: the plug-ins' commands, `say <text>`,
// `join <name>` and `stop`. java.util.logging goes on to log4j, which logs at INFO to the console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.jul.Log4jBridgeHandler;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private static final Logger log = LogManager.getLogger("Server");

    final File folder;
    final BukkitScheduler scheduler = new BukkitScheduler();
    final CommandSender console = log::info;
    private final PluginManager pluginManager = new PluginManager();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private volatile double tps = 20;
    private volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        Thread input = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines()
                .forEach(line -> server.scheduler.runTask(null, () -> server.dispatchCommand(server.console, line))));
        input.setDaemon(true);
        input.start();
        server.run();
        System.exit(0);
    }

    public Server(File folder) throws Exception {
        Configurator.reconfigure(); // set up afresh, as in a new server process
        Configurator.setRootLevel(Level.INFO);
        Log4jBridgeHandler.install(true, null, false);
        this.folder = folder;
        Bukkit.server = this;
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        for (File file : plugins.listFiles()) {
            URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
            URL description = loader.findResource("plugin.yml");
            if (description == null) {
                continue;
            }
            String main = YamlConfiguration.loadConfiguration(description).getString("main");
            log.info("Loading " + file.getName());
            JavaPlugin.loading = loader;
            pluginManager.plugins.add((JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance());
        }
        for (JavaPlugin plugin : pluginManager.plugins) {
            log.info("Enabling " + plugin.getDescription().getName());
            plugin.setEnabled(true);
        }
        log.info("Done");
    }

    /** The main loop: 20 ticks a second until `stop`, then the plug-ins are disabled. */
    public void run() {
        long start = System.nanoTime();
        long second = start;
        for (long tick = 1; running; tick++) {
            scheduler.tick(tick);
            long now = System.nanoTime();
            if (tick % 20 == 0) {
                tps = 20e9 / (now - second);
                second = now;
            }
            try {
                Thread.sleep(Math.max(0, (start + tick * 50_000_000L - now) / 1_000_000));
            } catch (InterruptedException e) {
                break;
            }
        }
        for (JavaPlugin plugin : pluginManager.plugins) {
            log.info("Disabling " + plugin.getDescription().getName());
            plugin.setEnabled(false);
        }
        scheduler.shutdown();
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0]) {
            case "say":
                log.info("[Server] " + String.join(" ", args));
                return true;
            case "join":
                join(new Player() {
                    public String getName() {
                        return args[0];
                    }

                    public void sendMessage(String message) {
                        System.out.println("[to " + args[0] + "] " + message);
                    }
                });
                return true;
            case "stop":
                running = false;
                return true;
        }
        for (JavaPlugin plugin : pluginManager.plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                return command.execute(sender, words[0], args);
            }
        }
        sender.sendMessage("Unknown command");
        return false;
    }

    public void join(Player player) {
        players.add(player);
        log.info(player.getName() + " joined the game");
        try {
            pluginManager.callEvent(new PlayerJoinEvent(player));
        } catch (ReflectiveOperationException e) {
            log.error("Could not pass PlayerJoinEvent", e);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        return "1.0";
    }

    public String getBukkitVersion() {
        return "1.0";
    }

    public String getMotd() {
        return "A stand-in server";
    }

    public Collection<Player> getOnlinePlayers() {
        return players;
    }

    public int getMaxPlayers() {
        return 20;
    }

    public double[] getTPS() {
        return new double[]{tps, tps, tps};
    }
}
