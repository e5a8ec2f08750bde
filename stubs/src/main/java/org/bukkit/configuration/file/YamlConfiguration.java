// Stand-in for Bukkit's YamlConfiguration: loads a FileConfiguration from YAML text.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = new FileReader(file)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            // Read errors give an empty config, without the log Bukkit writes.
            return new YamlConfiguration();
        }
    }

    /** Loads a resource of a plug-in's jar, such as its plugin.yml. */
    public static YamlConfiguration loadConfiguration(URL url) {
        try (Reader reader = new InputStreamReader(url.openStream())) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        Map<String, Object> loaded = new Yaml().load(reader);
        if (loaded != null) {
            config.values.putAll(loaded);
        }
        return config;
    }
}
