package org.main.osmiumC;

import com.google.gson.JsonObject;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.main.osmiumC.commands.OsmiumCommand;
import org.main.osmiumC.logCapture.LogCapture;
import org.main.osmiumC.telemetry.Telemetry;

/**
 * Plugin entry point. It also listens for its own join event, so it registers itself as a
 * listener.
 */
public final class OsmiumC extends JavaPlugin implements Listener {

    private WebSocketConnector wsClient;
    private LogCapture logCapture;
    private static OsmiumC instance;
    private BukkitTask Logtask;
    private FileConfiguration config = getConfig();
    private BukkitTask TelemetryTask;
    public Process agentProcess = null;
    public boolean agent_connected = false;

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        // saveDefaultConfig writes the bundled config only when no file exists. addDefault with
        // copyDefaults(true) and saveConfig then adds boron.http_base_url to an existing file
        // without overwriting values already set.
        saveDefaultConfig();
        getConfig().addDefault("boron.http_base_url", "http://localhost:8000");
        getConfig().options().copyDefaults(true);
        saveConfig();


        instance = this;

        // Log4j only hands events to a started appender, so start() must come before addAppender.
        logCapture = new LogCapture();
        logCapture.start();

        ((Logger) LogManager.getRootLogger()).addAppender(logCapture); // Attach Appender
        getLogger().info("Capturing server logs from here");

        // Register commands
        Objects.requireNonNull(getCommand("osmium")).setExecutor(new OsmiumCommand(this));

        // Connect to OsmiumC WebSocket Backend
        wsClient = new WebSocketConnector(getLogger(), this , logCapture, Logtask);
        wsClient.connect();


        // Runs off the main thread with a 100-tick first delay and a 400-tick period (5 s and 20 s
        // at 20 TPS). While the socket is closed, sendJson drops these packets.
        TelemetryTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                this,
                () -> {
                    wsClient.sendJson(Telemetry.getServerTelemetry());
                },
                100L, 400L
        );
    }

    public void sendJson(JsonObject data){
        wsClient.sendJson(data);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event){
        Player player = event.getPlayer();
        player.sendMessage("Welcome, "+player.getName()+"!");
    }

    /**
     * Detaching the appender stops log events reaching the buffer after disable. disconnect() also
     * cancels the log streaming task.
     */
    @Override
    public void onDisable() {
        if (logCapture != null) {
            ((Logger) LogManager.getRootLogger()).removeAppender(logCapture); // Detach Appender
        }
        if (wsClient != null) {
            wsClient.disconnect();
        }
    }
}
