package org.main.osmiumC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class RequestsTest extends ServerFixture {

    /** Passes over the log packets until one holds this line, and returns all the lines they held. */
    private List<JsonElement> awaitLog(String line) throws InterruptedException {
        List<JsonElement> lines = new ArrayList<>();
        while (!lines.contains(new JsonPrimitive(line))) {
            await("logging_event").getAsJsonArray("content").forEach(lines::add);
        }
        return lines;
    }

    @Test
    void runsRemoteCommands() throws Exception {
        send("request", "execute_command", "content", "say hello");
        JsonObject reply = await("command_executed");
        assertEquals("7", reply.get("req_id").getAsString());
        assertEquals("p-execute_command", reply.get("packet_id").getAsString());
        send("request", "execute_command", "content", "nonsense");
        assertEquals("p-execute_command", await("command_failed").get("packet_id").getAsString());
        send("request", "execute_command", "content", "join");
        await("command_failed");
    }

    @Test
    void streamsLogsUntilStopped() throws Exception {
        send("request", "start_logging");
        send("request", "execute_command", "content", "say first");
        awaitLog("[INFO] Osmium Received Remote Command --> say first");
        send("request", "stop_logging");
        send("request", "ping");
        await("pong");
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "say second");
        send("request", "start_logging");
        send("request", "ping");
        await("pong");
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "say third");
        List<JsonElement> lines = awaitLog("[INFO] [Server] third");
        assertTrue(lines.stream().noneMatch(line -> line.getAsString().contains("second")));
    }

    @Test
    void answersPing() throws Exception {
        send("request", "ping");
        JsonObject pong = await("pong");
        assertEquals("response", pong.get("type").getAsString());
        assertEquals("p-ping", pong.get("packet_id").getAsString());
    }

    @Test
    void listsPlugins() throws Exception {
        send("request", "get_plugins");
        JsonObject plugin = await("plugins_list").getAsJsonObject("content").getAsJsonObject("OsmiumC");
        assertEquals("OsmiumC", plugin.get("name").getAsString());
        assertEquals("1.0", plugin.get("version").getAsString());
        assertEquals("org.main.osmiumC.OsmiumC", plugin.get("main_class").getAsString());
        assertTrue(plugin.get("authors").isJsonArray());
        assertTrue(plugin.get("enabled").getAsBoolean());
    }

    @Test
    void sendsTelemetry() throws Exception {
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "join Alex");
        JsonObject telemetry = await("server_status");
        assertEquals("StandIn", telemetry.getAsJsonObject("server").get("server_name").getAsString());
        assertEquals(1, telemetry.getAsJsonObject("players").get("online").getAsInt());
        JsonObject performance = telemetry.getAsJsonObject("performance");
        assertTrue(performance.get("ram_used_mb").getAsLong() > 0);
        for (JsonElement tps : performance.getAsJsonArray("tps")) {
            assertTrue(tps.getAsDouble() > 0 && tps.getAsDouble() <= 20);
        }
    }

    @Test
    void welcomesPlayers() {
        List<String> told = new ArrayList<>();
        server.join(new Player() {
            public String getName() {
                return "Alex";
            }

            public void sendMessage(String message) {
                told.add(message);
            }
        });
        assertEquals(List.of("Welcome, Alex!"), told);
    }

    @Test
    void handlesBadPackets() throws Exception {
        socket.send("{\"type\":\"request\",\"event\":\"ping\",\"protocol\":1,\"time_stamp\":1,\"req_id\":\"7\",\"packet_id\":\"no-content\"}");
        socket.send("{\"type\":\"request\",\"event\":\"ping\",\"protocol\":2,\"content\":\"\",\"time_stamp\":1,\"req_id\":\"7\",\"packet_id\":\"protocol-2\"}");
        send("request", "ping");
        assertEquals("p-ping", next().get("packet_id").getAsString());

        send("unknown", "anything");
        JsonObject error = next();
        assertEquals("error", error.get("type").getAsString());
        assertEquals("404", error.get("req_id").getAsString());
        assertEquals("p-anything", error.get("packet_id").getAsString());
        socket.send("not json");
        assertEquals("404", next().get("packet_id").getAsString());

        send("request", "start_logging");
        send("error", "boom");
        awaitLog("[ERROR] An error occurred : boom");
    }
}
