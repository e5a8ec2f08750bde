// Stand-in for Bukkit's JavaPlugin: fully set up in its own constructor from the jar or classes
// folder that the stand-in server is loading, with data folder plugins/<name>/.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    /** The jar or classes folder of the plug-in that the server constructs next. */
    public static URLClassLoader loading;

    private final URLClassLoader jar = loading;
    private final PluginDescriptionFile description = new PluginDescriptionFile(resource("plugin.yml"));
    private final File dataFolder = new File(Bukkit.getWorldContainer(), "plugins/" + description.getName());
    private final File configFile = new File(dataFolder, "config.yml");
    private final Logger logger = Logger.getLogger(description.getName());
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;
    private boolean enabled;

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Runs onEnable or onDisable even when the state is unchanged, unlike Bukkit.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return description.hasCommand(name) ? commands.computeIfAbsent(name, key -> new PluginCommand()) : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(configFile);
            config.setDefaults(resource("config.yml"));
        }
        return config;
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            // Writes the parsed YAML, where Bukkit copies the jar's file byte for byte.
            saveConfig(resource("config.yml"));
        }
    }

    public void saveConfig() {
        saveConfig(getConfig());
    }

    private void saveConfig(FileConfiguration config) {
        try {
            config.save(configFile);
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    private FileConfiguration resource(String name) {
        return YamlConfiguration.loadConfiguration(jar.findResource(name));
    }
}
