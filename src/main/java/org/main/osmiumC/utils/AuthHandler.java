package org.main.osmiumC.utils;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.main.osmiumC.WebSocketConnector;
import org.main.osmiumC.encry.EncryptionUtil;

/**
 * Handles "auth" packets: client type, identify (register or authenticate), storing issued ids,
 * and the auth result.
 */
public class AuthHandler {

    private static void clientDef(WebSocketConnector conn, JsonObject data){

        // The reply echoes packet_id and time_stamp from the request.
        conn.sendJson(PacketUtils.packetBuilder(1,"auth","444","plugin","",data.get("packet_id").getAsString(), data.get("time_stamp").getAsLong()));
    }

    /**
     * Stores the issued ids encrypted with the server-sent key, and the key itself, under
     * osmium_settings. It then resets the connection, so the next identify authenticates with
     * them.
     */
    private static void registration(JsonObject data, Plugin plugin, Logger log, WebSocketConnector conn ){

        String server_id = data.get("server_id").getAsString();
        String auth_id = data.get("auth_id").getAsString();

        try {

            String EncServer_ID = EncryptionUtil.encrypt(server_id, data.get("enc").getAsString());
            String EncAuth_ID = EncryptionUtil.encrypt(auth_id, data.get("enc").getAsString());

            // Encrypt & save
            plugin.getConfig().set("osmium_settings.server_id", EncServer_ID);
            plugin.getConfig().set("osmium_settings.auth_id", EncAuth_ID);
            plugin.getConfig().set("osmium_settings.enc_key", data.get("enc").getAsString());
            plugin.saveConfig();

        } catch (Exception e) {
            log.severe("Encryption failed: " + e.getMessage());
            // If encryption fails, nothing is saved and no reply is sent.
            return;
        }

        log.info("Registered");
        // The acknowledgement must go out before disconnect(), since sendJson drops packets on a
        // closed socket.
        JsonObject reply = PacketUtils.packetBuilder(1,"response","--","packet_id_time_out_prevention","",data.get("packet_id").getAsString(),data.get("time_stamp").getAsLong());
        conn.sendJson(reply);
        conn.disconnect();
        // Because this connection was opened once already, connect() schedules a reconnect 3 s
        // later.
        conn.connect();
        log.info("Connection Reset");
    }

    /**
     * "NEW" in both id fields asks the backend to issue ids.
     */
    private static void applyForRegistration(Logger log, WebSocketConnector conn, JsonObject data){
        JsonObject registration = new JsonObject();
        registration.addProperty("protocol",1);
        registration.addProperty("type","auth");
        registration.addProperty("event","registration");
        registration.addProperty("server_id","NEW");
        registration.addProperty("auth_id","NEW");
        registration.addProperty("req_id","888");
        registration.addProperty("content","");
        registration.addProperty("packet_id",data.get("packet_id").getAsString());
        registration.addProperty("time_stamp",data.get("time_stamp").getAsLong());
        conn.sendJson(registration);
        log.info("Request for a new id sent");
    }

    private static void authenticate(Logger log, Plugin plugin, WebSocketConnector conn, JsonObject data){

        log.info("Attempting to authenticate");
        String enc = plugin.getConfig().getString("osmium_settings.enc_key");
        JsonObject authentication = new JsonObject();
        authentication.addProperty("protocol", 1);
        authentication.addProperty("type", "auth");
        authentication.addProperty("event", "authenticate");
        // If decryption throws, the packet is still sent without any id not yet added.
        try {
            authentication.addProperty(
                    "server_id",
                    EncryptionUtil.decrypt(plugin.getConfig().getString("osmium_settings.server_id"), enc)
            );

            authentication.addProperty(
                    "auth_id",
                    EncryptionUtil.decrypt(plugin.getConfig().getString("osmium_settings.auth_id"), enc)
            );

        } catch (Exception e){
            log.severe("Failed to authenticate with Osmium servers!! Use the recovery mode through the mobile app for help.(Code-0001)");
        }
        // Send the authentication attempt
        log.info("Attempting to authenticate with Osmium servers");
        authentication.addProperty("req_id", data.get("req_id").getAsString());
        authentication.addProperty("content", "");
        authentication.addProperty("packet_id", data.get("packet_id").getAsString());
        authentication.addProperty("time_stamp", data.get("time_stamp").getAsLong());
        conn.sendJson(authentication);
    }


    private static void identify(Plugin plugin, Logger log, WebSocketConnector conn, JsonObject data){
        // Only the presence of server_id decides between registering and authenticating.
        if (!plugin.getConfig().contains("osmium_settings.server_id")) {
            applyForRegistration(log,conn,data);

        } else {
            authenticate(log, plugin, conn, data);

        }
    }

    private static void authResult(JsonObject data, Logger log, WebSocketConnector conn){
        String result = data.get("result").getAsString();
        // Only "F" counts as failure; any other result is taken as success. A failure disconnects
        // with no retry.
        if (Objects.equals(result, "F")){
            log.severe("Authentication failed with Osmium servers, use the recovery mode through the mobile app for help.(Code-0002)");
            conn.disconnect();
        } else {
            log.info("Authentication Successful");
            log.info("Successfully connected to OsmiumC Servers.");
            JsonObject reply = PacketUtils.packetBuilder(1,"response","--","packet_id_time_out_prevention","",data.get("packet_id").getAsString(),data.get("time_stamp").getAsLong());
            conn.sendJson(reply);
        }
    }

    /**
     * Unknown auth events are ignored with no reply.
     */
    public static void handle_auth_packet(ConnectionContexts contexts){


        if (Objects.equals(contexts.event, "define_clientType")){
            clientDef(contexts.conn, contexts.data);


        } else if (Objects.equals(contexts.event, "registration")){
            registration(contexts.data,contexts.plugin,contexts.log, contexts.conn);

        } else if (Objects.equals(contexts.event, "identify")){
            identify(contexts.plugin,contexts.log,contexts.conn,contexts.data);

        } else if (Objects.equals(contexts.event, "auth_result")) {
            authResult(contexts.data, contexts.log, contexts.conn);

        }
    }
}
