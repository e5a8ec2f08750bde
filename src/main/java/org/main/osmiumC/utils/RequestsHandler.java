package org.main.osmiumC.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.scheduler.BukkitTask;
import org.main.osmiumC.WebSocketConnector;
import org.main.osmiumC.logCapture.LogCapture;

/**
 * Handles "request" packets. It returns the log task reference the connector keeps between
 * messages.
 */
public class RequestsHandler {


    /**
     * Runs content as a console command. Messages arrive on the WebSocket thread and
     * dispatchCommand belongs on the main thread, so it is scheduled with runTask.
     */
    public static void executeCommand(JsonObject data, WebSocketConnector conn, Logger log, Plugin plugin) {
        String content = data.get("content").getAsString();

        Bukkit.getScheduler().runTask(plugin, () -> {
            boolean success;
            try {
                success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), content);

            } catch (Exception exc) {
                log.severe("Osmium failed remote command --> " + content + " | " + exc.getMessage());
                JsonObject reply = new JsonObject();
                reply.addProperty("protocol", 1);
                reply.addProperty("type", "response");
                reply.addProperty("event", "command_failed");
                reply.addProperty("req_id", data.get("req_id").getAsString());
                reply.addProperty("content", "");
                reply.addProperty("packet_id", data.get("packet_id").getAsString());
                // Echoed with getAsLong, so any fractional part of time_stamp is dropped.
                reply.addProperty("time_stamp", data.get("time_stamp").getAsLong());
                conn.sendJson(reply);
                return;
            }

            // A false result is reported as command_failed, the same as a thrown exception.
            if (success) {
                log.info("Osmium Received Remote Command --> " + content);
                JsonObject reply = new JsonObject();
                reply.addProperty("protocol", 1);
                reply.addProperty("type", "response");
                reply.addProperty("event", "command_executed");
                reply.addProperty("req_id", data.get("req_id").getAsString());
                reply.addProperty("packet_id", data.get("packet_id").getAsString());
                reply.addProperty("time_stamp", data.get("time_stamp").getAsLong());
                reply.addProperty("content", "");
                conn.sendJson(reply);
            } else {
                JsonObject reply = new JsonObject();
                reply.addProperty("protocol", 1);
                reply.addProperty("type", "response");
                reply.addProperty("event", "command_failed");
                reply.addProperty("req_id", data.get("req_id").getAsString());
                reply.addProperty("content", "");
                reply.addProperty("packet_id", data.get("packet_id").getAsString());
                reply.addProperty("time_stamp", data.get("time_stamp").getAsLong());
                conn.sendJson(reply);
            }
        });
    }

    /**
     * Returns the existing task if one is still active. Streaming starts at the current end of the
     * buffer, so earlier lines are not resent. Runs every 20 ticks.
     */
    public static BukkitTask initiateLogger(LogCapture logCapture, Plugin plugin, BukkitTask logTask, WebSocketConnector conn) {
        if (logTask != null && !logTask.isCancelled()) {
            return logTask;
        }

        List<String> startLogs = logCapture.getLogs();
        // One-element arrays let the timer lambda keep mutable state between runs.
        final int[] lastIndex = {startLogs.size()};
        // The last line sent, as the same String: once full, the buffer drops its oldest lines,
        // which moves that line's index down
        final String[] lastEntry = {lastIndex[0] > 0 ? startLogs.get(lastIndex[0] - 1) : null};

        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            List<String> currentLogs = logCapture.getLogs();
            int currentSize = currentLogs.size();

            // The buffer can shrink below the saved index after clearLogs().
            if (lastIndex[0] > currentSize) {
                lastIndex[0] = currentSize;
            }
            // Matching is by identity (!=), not equality. Example: 2000 lines with the last one
            // sent at index 1999; 5 lines arrive and the 5 oldest are dropped. The last-sent line
            // is now at 1994, so the loop stops at index 1995 and 5 lines are sent. If that line
            // was trimmed away, the index reaches 0 and the whole buffer is sent.
            while (lastIndex[0] > 0 && currentLogs.get(lastIndex[0] - 1) != lastEntry[0]) {
                lastIndex[0]--;
            }

            if (currentSize > lastIndex[0]) {
                // A view of this run's private copy, not of the live buffer.
                List<String> newEntries = currentLogs.subList(lastIndex[0], currentSize);
                lastIndex[0] = currentSize;
                lastEntry[0] = currentLogs.get(currentSize - 1);

                JsonObject reply = new JsonObject();
                reply.addProperty("protocol", 1);
                reply.addProperty("type", "log");
                reply.addProperty("event", "logging_event");
                // Log packets carry a timestamp in seconds and no req_id or packet_id.
                long timestamp = System.currentTimeMillis() / 1000L;
                reply.addProperty("time_stamp", timestamp);

                JsonArray jsonArray = new JsonArray();
                for (String entry : newEntries) {
                    jsonArray.add(entry);
                }

                reply.add("content", jsonArray);

                conn.sendJson(reply);
            }
        }, 0L, 20L);
    }

    /**
     * Unknown events fall through with no reply and return the task unchanged.
     */
    public static BukkitTask handle_requests(ConnectionContexts contexts, LogCapture logCapture, BukkitTask logTask){
        if (Objects.equals(contexts.event, "execute_command")){
            executeCommand(contexts.data, contexts.conn, contexts.log, contexts.plugin);

        } else if (Objects.equals(contexts.event, "start_logging")){
            return initiateLogger(logCapture,contexts.plugin,logTask,contexts.conn);

        } else if (Objects.equals(contexts.event, "stop_logging")) {
            if (logTask != null && !logTask.isCancelled()) {
                logTask.cancel();
            }
            return null; // give null so that for the next command we can again call start log and stop log
        } else if (Objects.equals(contexts.event, "ping")) {
            JsonObject reply = new JsonObject();
            reply.addProperty("protocol", 1);
            reply.addProperty("type", "response");
            reply.addProperty("event", "pong");
            // The pong always carries req_id "8080" instead of the request's req_id.
            reply.addProperty("req_id", "8080");
            reply.addProperty("content", "");
            reply.addProperty("time_stamp", contexts.data.get("time_stamp").getAsLong());
            reply.addProperty("packet_id", contexts.data.get("packet_id").getAsString());
            contexts.conn.sendJson(reply);
        } else if (Objects.equals(contexts.event, "get_plugins")){
            Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
            JsonObject reply = new JsonObject();
            reply.addProperty("protocol", 1);
            reply.addProperty("type", "response");
            reply.addProperty("event", "plugins_list");
            reply.addProperty("req_id", contexts.data.get("req_id").getAsString());
            reply.addProperty("content", "");
            reply.addProperty("time_stamp", contexts.data.get("time_stamp").getAsLong());
            reply.addProperty("packet_id", contexts.data.get("packet_id").getAsString());

            JsonObject pluginList = new JsonObject();

            for (Plugin plugin : plugins) {
                PluginDescriptionFile desc = plugin.getDescription();
                String name = desc.getName();
                String version = desc.getVersion();
                String main = desc.getMain();
                List<String> authors = desc.getAuthors();
                boolean enabled = plugin.isEnabled();

                JsonObject pluginObject = new JsonObject();
                pluginObject.addProperty("name", name);
                pluginObject.addProperty("version", version);
                pluginObject.addProperty("main_class", main);
                JsonArray authors_array = new JsonArray();
                for(String items : authors){
                    authors_array.add(items);
                }

                pluginObject.add("authors", authors_array);
                pluginObject.addProperty("enabled", enabled);

                // Keyed by plugin name, so a later plugin with the same name replaces the earlier
                // entry.
                pluginList.add(name,pluginObject);
            }
            reply.add("content", pluginList);
            contexts.conn.sendJson(reply);

        }
        return logTask;
    }
}
