package org.main.osmiumC;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.main.osmiumC.logCapture.LogCapture;
import org.main.osmiumC.utils.AuthHandler;
import org.main.osmiumC.utils.ConnectionContexts;
import org.main.osmiumC.utils.PacketUtils;
import org.main.osmiumC.utils.RequestsHandler;
import org.main.osmiumC.utils.ResponseHandler;

/**
 * Client for the osmium.ws_url backend. It routes protocol-1 JSON packets to the auth and request
 * handlers and retries after socket errors.
 */
public class WebSocketConnector extends WebSocketClient {

    private final Logger log;
    private final Plugin plugin;
    private final LogCapture logCapture;
    private BukkitTask logTask;


    private boolean hasConnected = false;
    private boolean connecting = false;

    public WebSocketConnector(Logger log, Plugin plugin, LogCapture logCapture, BukkitTask logTask) {
        // A missing or malformed osmium.ws_url throws here, during construction.
        super(URI.create(plugin.getConfig().getString("osmium.ws_url")));
        this.log = log;
        this.plugin = plugin;
        this.logCapture = logCapture;
        this.logTask = logTask;
    }

    /**
     * Allows at most one attempt in flight. A WebSocketClient instance opens through
     * super.connect() only once, so every later call goes through the delayed reconnect() path.
     */
    @Override
    public void connect() {
        if (isOpen() || connecting) return;
        connecting = true;

        if (hasConnected) {
            // reconnect() is refused on the WebSocket's threads: run it off them, 3 s later, with the
            // flags cleared so that the connect() it calls opens the connection again
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                hasConnected = connecting = false;
                reconnect();
            }, 60L);
        } else {
            hasConnected = true;
            super.connect();
        }
    }

    /**
     * Packets are dropped without queueing while the socket is not open.
     */
    public void sendJson(JsonObject payload) {
        if (isOpen()) {
            send(payload.toString());
        }
    }

    /**
     * A packet missing a required key gets no reply. ConnectionContexts also reads req_id and
     * packet_id, which verifyPacket does not check, so their absence throws into onMessage's
     * catch.
     */
    private void protocol1Parse(JsonObject data){
        if (PacketUtils.verifyPacket(data)) {
            String type = data.get("type").getAsString();
            ConnectionContexts contexts = new ConnectionContexts(data,plugin,log,this);
            if(Objects.equals(type, "auth")){
                AuthHandler.handle_auth_packet(contexts);
            } else if (Objects.equals(type, "request")) {

                // The handler returns the log task to keep: a new one, the same one, or null after
                // stop_logging.
                logTask = RequestsHandler.handle_requests(contexts, logCapture, logTask);

            } else if (Objects.equals(type, "response")){
                ResponseHandler.handle_reponses(contexts);

            } else if (Objects.equals(type, "error")) {
                log.severe("An error occurred : "+data.get("event").getAsString());
            } else {
                PacketUtils.send404Packet(contexts);
            }

        }
    }

    /**
     * Packets with other protocol numbers are ignored. "protocol" is read before verifyPacket
     * runs, so a missing one throws here.
     */
    private void onJson(JsonObject data){
        int protocol = data.get("protocol").getAsInt();
        if (protocol == 1) {
            protocol1Parse(data);
        }
    }

    /**
     * Any exception while parsing or handling logs the raw text and answers with the fixed
     * invalid-packet reply.
     */
    @Override
    public void onMessage(String message) {
        String raw = message.trim();
        try {
            onJson(JsonParser.parseString(raw).getAsJsonObject());
        } catch (Exception e) {
            log.info("Invalid packet received -> [" + raw + "]");
            log.info("Exception: " + e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
            PacketUtils.invalid_packet(this);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // Clearing the flag in onOpen, onClose and onError lets the next connect() try again.
        connecting = false;
        log.info("Connected to Osmium Servers");
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        connecting = false;
        log.warning("WebSocket closed: " + reason);
    }

    /**
     * Only errors trigger a retry. A close without an error leaves the socket closed.
     */
    @Override
    public void onError(Exception error) {
        connecting = false;
        log.severe("WebSocket error: " + error.getMessage());
        log.info("Trying to re-connect");
        connect();

    }

    /**
     * hasConnected stays true, so a later connect() goes through the 3 s delayed reconnect.
     */
    public void disconnect() {
        // Stop logger task if running
        if (logTask != null && !logTask.isCancelled()) {
            logTask.cancel();
            logTask = null;
        }

        // Close WebSocket
        if (isOpen()) {
            close();
        }

        log.severe("Disconnected from osmium servers");
    }


}
