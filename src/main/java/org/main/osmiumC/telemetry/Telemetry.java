package org.main.osmiumC.telemetry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public class Telemetry {


    /**
     * Builds one protocol-1 "telemetry" packet. The req_id is "--" because it answers no request.
     */
    public static JsonObject getServerTelemetry() {
        Server server = Bukkit.getServer();

        JsonObject telemetry = new JsonObject();

        telemetry.addProperty("protocol",1);
        telemetry.addProperty("type","telemetry");
        telemetry.addProperty("event","server_status");
        telemetry.addProperty("req_id","--");

        JsonObject serverData = new JsonObject();
        serverData.addProperty("server_name", server.getName());
        serverData.addProperty("version", server.getVersion());
        serverData.addProperty("bukkit_version", server.getBukkitVersion());
        serverData.addProperty("motd", server.getMotd());

        JsonObject playerData = new JsonObject();
        playerData.addProperty("online", server.getOnlinePlayers().size());
        playerData.addProperty("max", server.getMaxPlayers());

        // Get RAM info
        Runtime rt = Runtime.getRuntime();

        JsonObject performance = new JsonObject();
        // Heap figures in whole MiB, by integer division. For example, 2048 MiB total and 512 MiB
        // free gives ram_used_mb 1536.
        performance.addProperty("ram_used_mb", (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024);
        performance.addProperty("ram_total_mb", rt.totalMemory() / 1024 / 1024);
        performance.addProperty("ram_max_mb", rt.maxMemory() / 1024 / 1024);

        JsonArray tpsArray = new JsonArray();
        // Server.getTPS() is a Paper API returning recent TPS averages. These can read slightly
        // above 20, so each is capped.
        for (double tps : server.getTPS()) {
            tpsArray.add(Math.min(tps, 20)); // Cap TPS at 20
        }

        performance.add("tps", tpsArray);

        telemetry.add("server", serverData);
        telemetry.add("players", playerData);
        telemetry.add("performance", performance);

        return telemetry;
    }
}
