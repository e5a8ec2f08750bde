package org.main.osmiumC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartTest extends ServerFixture {

    @Test
    void enablesConnectsAndClosesOnStop() throws Exception {
        assertTrue(Bukkit.getPluginManager().getPlugins()[0].isEnabled());
        FileConfiguration config = YamlConfiguration.loadConfiguration(folder.resolve("plugins/OsmiumC/config.yml").toFile());
        assertEquals(wsUrl(), config.getString("osmium.ws_url"));
        assertEquals("http://localhost:8000", config.getString("boron.http_base_url"));
        assertNotNull(socket);

        stop();
        assertSame(socket, closed.poll(10, TimeUnit.SECONDS));
    }
}
