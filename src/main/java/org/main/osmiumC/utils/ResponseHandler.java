/*
 * Handles a server event held in a ConnectionContexts. For "agent_creds_gen" it writes the
 * payload's id and auth to the agent YAML config, encrypted with the payload's enc value, then
 * flags the plugin config as registered and saves it; other events are ignored.
 */
package org.main.osmiumC.utils;

import com.google.gson.JsonObject;

import java.util.Objects;

import org.main.osmiumC.config.CustomYamlConfig;
import org.main.osmiumC.encry.EncryptionUtil;

/**
 * Handles a server response in ConnectionContexts; the "agent_creds_gen" event saves the agent's
 * credentials and marks the agent as registered.
 */
public class ResponseHandler {
    public static void handle_reponses(ConnectionContexts contexts){
        JsonObject data = contexts.data;
        String event = contexts.event;

        if (Objects.equals(event, "agent_creds_gen")) {
            // A missing field makes Gson return null, and the call then throws outside the try.
            String agentId = data.get("id").getAsString();
            String agentAuth = data.get("auth").getAsString();
            String agentEnc = data.get("enc").getAsString();

            CustomYamlConfig config = new CustomYamlConfig("osmium_agent/osmium_agent_config.yaml");

            try {
                // Server id is decrypted with osmium_settings.enc_key; if the id is absent,
                // requireNonNull throws and lands in the catch.
                config.set("server_id", EncryptionUtil.decrypt(Objects.requireNonNull(contexts.plugin.getConfig().get("osmium_settings.server_id")).toString(), contexts.plugin.getConfig().getString("osmium_settings.enc_key")));
                config.set("agent_id", EncryptionUtil.encrypt(agentId, agentEnc));
                config.set("agent_auth", EncryptionUtil.encrypt(agentAuth, agentEnc));
                config.set("agent_enc", agentEnc);
            }
            catch (Exception e){
                contexts.log.severe("An error occurred while setting up the agent, please reset agent for the server through the phoone app");
                // Returning here leaves agent_registered unset.
                return;
            }

            // Flagged registered only once the credentials are saved.
            contexts.plugin.getConfig().set("osmium_agent.agent_registered", "True");
            // Persists the flag to disk.
            contexts.plugin.saveConfig();

            contexts.log.info("Agent credentials have been generated and saved, it is not downloaded yet, to download run - '/osmium agent download-agent' ");
        }
    }
}
