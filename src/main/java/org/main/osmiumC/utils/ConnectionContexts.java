package org.main.osmiumC.utils;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.main.osmiumC.WebSocketConnector;

/**
 * Per-message fields read from the packet. They are package-private so the handlers in utils read
 * them directly.
 */
public class ConnectionContexts {
    String event;
    String req_id;
    JsonObject data;
    Plugin plugin;
    Logger log;
    WebSocketConnector conn;
    String packet_id;
    float time_stamp;

    public ConnectionContexts(JsonObject data, Plugin plugin, Logger log, WebSocketConnector conn){
        this.event = data.get("event").getAsString();
        // req_id is required here even though verifyPacket does not check it. A missing one throws
        // into onMessage's catch.
        this.req_id = data.get("req_id").getAsString();
        this.data = data;
        this.plugin = plugin;
        this.log = log;
        this.conn = conn;
        // Only "response" packets may omit packet_id.
        if (!Objects.equals(data.get("type").getAsString(), "response")){
            this.packet_id = data.get("packet_id").getAsString();
        }
        this.time_stamp = data.get("time_stamp").getAsFloat();
    }
}
