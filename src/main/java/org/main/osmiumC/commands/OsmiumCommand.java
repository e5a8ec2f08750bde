package org.main.osmiumC.commands;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.main.osmiumC.OsmiumC;

public class OsmiumCommand implements CommandExecutor {

    private final OsmiumC plugin;

    public OsmiumCommand(OsmiumC plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 2 && args[0].equals("agent") && args[1].equals("download-agent")) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> downloadAgent(sender));
        } else {
            sender.sendMessage("Usage: /osmium agent download-agent");
        }
        return true;
    }

    private void downloadAgent(CommandSender sender) {
        String url = plugin.getConfig().getString("boron.http_base_url") + "/osmium_agent";
        File agent = new File(Bukkit.getWorldContainer(), "osmium_agent/osmium_agent");
        try (InputStream in = URI.create(url).toURL().openStream()) {
            Files.createDirectories(agent.getParentFile().toPath());
            Files.copy(in, agent.toPath(), StandardCopyOption.REPLACE_EXISTING);
            sender.sendMessage("Agent downloaded to " + agent.getPath());
        } catch (IOException | IllegalArgumentException e) {
            sender.sendMessage("Agent download failed: " + e);
        }
    }
}
