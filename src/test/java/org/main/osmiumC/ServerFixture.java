package org.main.osmiumC;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in-process on a temporary folder, with the plug-in from target/classes,
 * connected to a loopback backend that queues what the plug-in sends.
 */
abstract class ServerFixture {

    @TempDir
    Path folder;
    Server server;
    WebSocket socket;
    final BlockingQueue<WebSocket> connections = new LinkedBlockingQueue<>();
    final BlockingQueue<WebSocket> closed = new LinkedBlockingQueue<>();
    private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private Thread loop;

    private final WebSocketServer backend = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            connections.add(conn);
        }

        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed.add(conn);
        }

        public void onMessage(WebSocket conn, String message) {
            received.add(JsonParser.parseString(message).getAsJsonObject());
        }

        public void onError(WebSocket conn, Exception ex) {
        }

        public void onStart() {
            started.countDown();
        }
    };

    @BeforeEach
    void start() throws Exception {
        backend.start();
        started.await();
        Path data = Files.createDirectories(folder.resolve("plugins/OsmiumC"));
        Files.writeString(data.resolve("config.yml"), "osmium:\n  ws_url: " + wsUrl() + "\n");
        Files.createSymbolicLink(folder.resolve("plugins/classes"), Path.of("target/classes").toAbsolutePath());
        server = new Server(folder.toFile());
        loop = new Thread(server::run);
        loop.start();
        socket = connections.poll(10, TimeUnit.SECONDS);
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

    /** The next packet that the plug-in sends. */
    JsonObject next() throws InterruptedException {
        JsonObject packet = received.poll(10, TimeUnit.SECONDS);
        if (packet == null) {
            throw new AssertionError("No packet");
        }
        return packet;
    }

    /** The next packet of this event that the plug-in sends; those before it are passed over. */
    JsonObject await(String event) throws InterruptedException {
        JsonObject packet = next();
        return packet.get("event").getAsString().equals(event) ? packet : await(event);
    }

    /** Registers the server and waits for the reset: the connection closed, and opened again. */
    void register() throws InterruptedException {
        send("auth", "registration", "server_id", "server-1", "auth_id", "auth-1", "enc", "key-1");
        await("packet_id_time_out_prevention");
        closed.poll(10, TimeUnit.SECONDS);
        socket = connections.poll(10, TimeUnit.SECONDS);
    }
}
