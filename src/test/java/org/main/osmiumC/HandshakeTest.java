package org.main.osmiumC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.java_websocket.WebSocket;
import org.junit.jupiter.api.Test;
import org.main.osmiumC.encry.EncryptionUtil;

class HandshakeTest extends ServerFixture {

    @Test
    void answersClientType() throws Exception {
        send("auth", "define_clientType");
        JsonObject reply = await("plugin");
        assertEquals("auth", reply.get("type").getAsString());
        assertEquals("444", reply.get("req_id").getAsString());
        assertEquals("p-define_clientType", reply.get("packet_id").getAsString());
    }

    @Test
    void registersAndResetsTheConnection() throws Exception {
        send("auth", "identify");
        JsonObject request = await("registration");
        assertEquals("NEW", request.get("server_id").getAsString());
        assertEquals("NEW", request.get("auth_id").getAsString());
        assertEquals("888", request.get("req_id").getAsString());

        WebSocket first = socket;
        register();
        assertNotNull(socket);
        assertNotSame(first, socket);
        FileConfiguration config = YamlConfiguration.loadConfiguration(folder.resolve("plugins/OsmiumC/config.yml").toFile());
        assertEquals("key-1", config.getString("osmium_settings.enc_key"));
        assertEquals("server-1", EncryptionUtil.decrypt(config.getString("osmium_settings.server_id"), "key-1"));
        assertEquals("auth-1", EncryptionUtil.decrypt(config.getString("osmium_settings.auth_id"), "key-1"));
        assertThrows(Exception.class, () -> EncryptionUtil.decrypt(config.getString("osmium_settings.auth_id"), "key-2"));
    }

    @Test
    void authenticatesWithTheStoredIds() throws Exception {
        register();
        send("auth", "identify");
        JsonObject authenticate = await("authenticate");
        assertEquals("server-1", authenticate.get("server_id").getAsString());
        assertEquals("auth-1", authenticate.get("auth_id").getAsString());
        assertEquals("7", authenticate.get("req_id").getAsString());
        assertEquals(1765000000000L, authenticate.get("time_stamp").getAsLong());

        send("auth", "auth_result", "result", "T");
        assertEquals("p-auth_result", await("packet_id_time_out_prevention").get("packet_id").getAsString());
        send("auth", "auth_result", "result", "F");
        assertSame(socket, closed.poll(10, TimeUnit.SECONDS));
    }
}
