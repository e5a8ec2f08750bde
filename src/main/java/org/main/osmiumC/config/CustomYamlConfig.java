package org.main.osmiumC.config;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A YAML file at a path in the server's folder, saved at once on every change.
 */
public class CustomYamlConfig {

    private final File file;
    private final YamlConfiguration config;

    public CustomYamlConfig(String path) {
        this.file = new File(Bukkit.getWorldContainer(), path);
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public void set(String key, Object value) throws IOException {
        config.set(key, value);
        config.save(file);
    }
}
