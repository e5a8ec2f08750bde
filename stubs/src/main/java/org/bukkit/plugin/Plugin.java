// Stand-in for Bukkit's Plugin: what the server and other plug-ins see of a plug-in.
package org.bukkit.plugin;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    FileConfiguration getConfig();

    void saveConfig();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
