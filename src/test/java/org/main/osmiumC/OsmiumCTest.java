package org.main.osmiumC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.Backend;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.main.osmiumC.encry.EncryptionUtil;

/**
 * Each test starts the stand-in server in-process on a temporary folder, with the plug-in from
 * target/classes, connected to the backend stand-in on a loopback port, which queues what it gets.
 */
class OsmiumCTest {

    @TempDir
    Path folder;
    Server server;
    WebSocket socket;
    Thread loop;
    final BlockingQueue<WebSocket> connections = new LinkedBlockingQueue<>();
    final BlockingQueue<WebSocket> closed = new LinkedBlockingQueue<>();
    final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
    final CountDownLatch started = new CountDownLatch(1);
    Backend backend = backend(0);

    Backend backend(int port) {
        return new Backend(port) {
            public void onStart() {
                started.countDown();
            }

            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                connections.add(conn);
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                closed.add(conn);
            }

            public void onMessage(WebSocket conn, String message) {
                received.add(JsonParser.parseString(message).getAsJsonObject());
            }
        };
    }

    @BeforeEach
    void start() throws Exception {
        backend.start();
        started.await();
        Files.createDirectories(folder.resolve("plugins/OsmiumC"));
        Files.createSymbolicLink(folder.resolve("plugins/classes"), Path.of("target/classes").toAbsolutePath());
        startServer();
        socket = connections.poll(10, TimeUnit.SECONDS);
    }

    void startServer() throws Exception {
        Files.writeString(folder.resolve("plugins/OsmiumC/config.yml"), "osmium:\n  ws_url: " + wsUrl() + "\n");
        server = new Server(folder.toFile());
        loop = new Thread(server::run);
        loop.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.dispatchCommand(null, "stop");
        loop.join();
        backend.stop();
    }

    String wsUrl() {
        return "ws://127.0.0.1:" + backend.getPort();
    }

    FileConfiguration load(String path) {
        return YamlConfiguration.loadConfiguration(folder.resolve(path).toFile());
    }

    /** Sends a protocol 1 packet of this type and event, with extra fields given as name, value pairs. */
    void send(String type, String event, String... extras) {
        JsonObject packet = new JsonObject();
        packet.addProperty("type", type);
        packet.addProperty("event", event);
        packet.addProperty("protocol", 1);
        packet.addProperty("content", "");
        packet.addProperty("time_stamp", 1765000000000L);
        packet.addProperty("req_id", "7");
        packet.addProperty("packet_id", "p-" + event);
        for (int i = 0; i < extras.length; i += 2) {
            packet.addProperty(extras[i], extras[i + 1]);
        }
        socket.send(packet.toString());
    }

    JsonObject next() throws InterruptedException {
        JsonObject packet = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(packet, "no packet");
        return packet;
    }

    /** The next packet of this event; those before it are passed over. */
    JsonObject await(String event) throws InterruptedException {
        JsonObject packet = next();
        return packet.get("event").getAsString().equals(event) ? packet : await(event);
    }

    /** Passes over log packets until one holds this line; returns all the lines they held. */
    List<JsonElement> awaitLog(String line) throws InterruptedException {
        List<JsonElement> lines = new ArrayList<>();
        while (!lines.contains(new JsonPrimitive(line))) {
            await("logging_event").getAsJsonArray("content").forEach(lines::add);
        }
        return lines;
    }

    /** Registers the server, then waits for the reset: the connection closed and opened again. */
    void register() throws InterruptedException {
        send("auth", "registration", "server_id", "server-1", "auth_id", "auth-1", "enc", "key-1");
        await("packet_id_time_out_prevention");
        closed.poll(10, TimeUnit.SECONDS);
        socket = connections.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void startsConnectsAndClosesOnStop() throws Exception {
        assertTrue(Bukkit.getPluginManager().getPlugins()[0].isEnabled());
        assertEquals(wsUrl(), load("plugins/OsmiumC/config.yml").getString("osmium.ws_url"));
        assertEquals("http://localhost:8000", load("plugins/OsmiumC/config.yml").getString("boron.http_base_url"));
        assertNotNull(socket);
        stop();
        assertSame(socket, closed.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void reconnectsAfterAConnectionError() throws Exception {
        stop();
        try (ServerSocket free = new ServerSocket(0)) {
            backend = backend(free.getLocalPort());
        }
        startServer();
        Thread.sleep(1000); // the first connection has failed: nothing listens
        backend.start();
        assertNotNull(connections.poll(10, TimeUnit.SECONDS));
    }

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
        FileConfiguration config = load("plugins/OsmiumC/config.yml");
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
        assertEquals(1765000000000L, authenticate.get("time_stamp").getAsLong());
        send("auth", "auth_result", "result", "T");
        assertEquals("p-auth_result", await("packet_id_time_out_prevention").get("packet_id").getAsString());
        send("auth", "auth_result", "result", "F");
        assertSame(socket, closed.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void runsRemoteCommands() throws Exception {
        send("request", "execute_command", "content", "say hello");
        JsonObject reply = await("command_executed");
        assertEquals("7", reply.get("req_id").getAsString());
        assertEquals("p-execute_command", reply.get("packet_id").getAsString());
        send("request", "execute_command", "content", "nonsense");
        await("command_failed");
        send("request", "execute_command", "content", "join");
        await("command_failed");
    }

    @Test
    void streamsLogsUntilStopped() throws Exception {
        for (int i = 0; i < 2000; i++) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "say filler"); // fills the log buffer
        }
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
        assertTrue(awaitLog("[INFO] [Server] third").stream().noneMatch(line -> line.getAsString().contains("second")));
    }

    @Test
    void answersPing() throws Exception {
        send("request", "ping");
        assertEquals("p-ping", await("pong").get("packet_id").getAsString());
    }

    @Test
    void listsPlugins() throws Exception {
        send("request", "get_plugins");
        JsonObject plugin = await("plugins_list").getAsJsonObject("content").getAsJsonObject("OsmiumC");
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
        for (JsonElement tps : telemetry.getAsJsonObject("performance").getAsJsonArray("tps")) {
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
        send("request", "ping", "protocol", "2", "packet_id", "protocol-2");
        send("request", "ping");
        assertEquals("p-ping", next().get("packet_id").getAsString());
        send("unknown", "anything");
        JsonObject error = next();
        assertEquals("404", error.get("req_id").getAsString());
        assertEquals("p-anything", error.get("packet_id").getAsString());
        socket.send("not json");
        assertEquals("404", next().get("packet_id").getAsString());
        send("request", "start_logging");
        send("error", "boom");
        awaitLog("[ERROR] An error occurred : boom");
    }

    /** Sends the agent's credentials, then waits for the pong of a ping sent after them. */
    void sendAgentCredentials() throws InterruptedException {
        send("response", "agent_creds_gen", "id", "agent-1", "auth", "agent-auth", "enc", "agent-key");
        send("request", "ping");
        await("pong");
    }

    @Test
    void savesAgentCredentials() throws Exception {
        register();
        sendAgentCredentials();
        FileConfiguration agent = load("osmium_agent/osmium_agent_config.yaml");
        assertEquals("agent-1", EncryptionUtil.decrypt(agent.getString("agent_id"), "agent-key"));
        assertEquals("agent-auth", EncryptionUtil.decrypt(agent.getString("agent_auth"), "agent-key"));
        assertEquals("agent-key", agent.getString("agent_enc"));
        assertEquals("server-1", agent.getString("server_id"));
        assertEquals("True", load("plugins/OsmiumC/config.yml").getString("osmium_agent.agent_registered"));
    }

    @Test
    void needsARegisteredServerForAgentCredentials() throws Exception {
        sendAgentCredentials();
        assertNull(load("plugins/OsmiumC/config.yml").getString("osmium_agent.agent_registered"));
        assertFalse(Files.exists(folder.resolve("osmium_agent/osmium_agent_config.yaml")));
    }

    @Test
    void downloadsTheAgent() throws Exception {
        HttpServer boron = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        boron.createContext("/osmium_agent", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("agent".getBytes());
            exchange.close();
        });
        boron.start();
        Bukkit.getPluginManager().getPlugins()[0].getConfig().set("boron.http_base_url", "http://127.0.0.1:" + boron.getAddress().getPort());
        BlockingQueue<String> told = new LinkedBlockingQueue<>();
        CommandSender sender = told::add;
        Bukkit.dispatchCommand(sender, "osmium agent download-agent");
        assertTrue(told.poll(10, TimeUnit.SECONDS).startsWith("Agent downloaded"));
        assertEquals("agent", Files.readString(folder.resolve("osmium_agent/osmium_agent")));
        boron.stop(0);
        Bukkit.dispatchCommand(sender, "osmium agent download-agent");
        assertTrue(told.poll(10, TimeUnit.SECONDS).startsWith("Agent download failed"));
        Bukkit.dispatchCommand(sender, "osmium agent");
        assertEquals("Usage: /osmium agent download-agent", told.poll());
    }
}
