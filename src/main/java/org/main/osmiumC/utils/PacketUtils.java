package org.main.osmiumC.utils;

import com.google.gson.JsonObject;

import org.main.osmiumC.WebSocketConnector;

public class PacketUtils {

    /**
     * Checks presence only. Value types are not checked, and JSON nulls pass.
     */
    private static boolean hasAllKeys(JsonObject obj, String[] keys) {
        for (String key : keys) {
            if (!obj.has(key)) return false;
        }
        return true;
    }

    public static boolean verifyPacket(JsonObject data) {
        // req_id and packet_id are not in this list.
        String[] requiredKeys = {"type", "event", "protocol", "content", "time_stamp"};
        return hasAllKeys(data,requiredKeys);
    }

    /**
     * Extras are key/value pairs. For example, "a","1","b","2" adds a=1 and b=2, and an extra
     * named like a fixed field replaces it. time_stamp is a float, so large longs are rounded:
     * near 1,700,000,000 only multiples of 128 survive.
     */
    public static JsonObject packetBuilder(int protocol, String packetType, String reqId, String event, String content, String packet_id, float time_stamp, String... extras) {
        JsonObject packet = new JsonObject();
        packet.addProperty("protocol", protocol);
        packet.addProperty("type", packetType);
        packet.addProperty("req_id", reqId);
        packet.addProperty("event", event);
        packet.addProperty("content", (content != null) ? content : "");
        packet.addProperty("packet_id", packet_id);
        packet.addProperty("time_stamp", time_stamp);

        // Add extra fields
        if (extras.length % 2 != 0) {
            throw new IllegalArgumentException("Extra arguments must be in key-value pairs (even count).");
        }

        for (int i = 0; i < extras.length; i += 2) {
            String key = extras[i];
            String value = extras[i + 1];
            packet.addProperty(key, value);
        }

        return packet;
    }

    /**
     * Reply to a packet whose type no handler recognises.
     */
    public static void send404Packet(ConnectionContexts contexts){
        contexts.conn.sendJson(packetBuilder(1,"error","404","error","",contexts.data.get("packet_id").getAsString(), contexts.data.get("time_stamp").getAsFloat()));
    }

    public static void invalid_packet(WebSocketConnector ws){
        // Every field is fixed because the incoming packet could not be read.
        ws.sendJson(packetBuilder(1,"error","404","error","404","404",404));
    }

}
