// Stand-in for Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

public class PluginDescriptionFile {

    private final FileConfiguration yaml;

    public PluginDescriptionFile(FileConfiguration yaml) {
        this.yaml = yaml;
    }

    /**
     * Unlike Bukkit, missing name, version or main pass unchecked.
     */
    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    @SuppressWarnings("unchecked")
    public List<String> getAuthors() {
        return yaml.contains("authors") ? (List<String>) yaml.get("authors") : List.of();
    }

    public boolean hasCommand(String name) {
        return yaml.contains("commands." + name);
    }
}
