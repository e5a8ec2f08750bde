package org.main.osmiumC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.main.osmiumC.encry.EncryptionUtil;

class AgentTest extends ServerFixture {

    private FileConfiguration load(String path) {
        return YamlConfiguration.loadConfiguration(folder.resolve(path).toFile());
    }

    /** Sends the agent's credentials, then waits for the pong of a ping sent after them. */
    private void sendAgentCredentials() throws InterruptedException {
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
