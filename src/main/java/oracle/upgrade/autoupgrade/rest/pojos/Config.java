/*
 * Parses an upgrade configuration sent as the JSON request body and checks it against parameter
 * names listed in a bundled properties file. The constructor fills the shared name lists once and
 * then calls init. init copies the accepted keys of the global object into globalConfig and turns
 * each element of the jobs array into a JobConfig keyed "job_0", "job_1" and so on. Every failure
 * leaves valid false and usually records a message in configError. validate returns that message
 * first and otherwise checks each job for its required fields.
 */
package oracle.upgrade.autoupgrade.rest.pojos;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.Constants;
import oracle.upgrade.autoupgrade.rest.Util;
import oracle.upgrade.commons.lang.BasicLanguage;

public class Config {
	private final BasicLanguage lang = BasicLanguage.getInstance();

	/**
	 * These lists are static and shared by every instance, and are filled only while
	 * global_parameters is still empty, under its lock.
	 */
	public static final List<String> global_parameters = new ArrayList<String>();
	/**
	 * Names accepted inside each job object; JobConfig checks keys against this list.
	 */
	public static final List<String> local_parameters = new ArrayList<String>();
	/**
	 * Filled from lines with the "deploymode." prefix.
	 */
	public static final List<String> deploy_modes = new ArrayList<String>();
	/**
	 * Accepted global keys with their string values, plus the log directory entry that init always
	 * adds.
	 */
	private final Map<String, String> globalConfig = new HashMap<String, String>();
	/**
	 * Keyed by the job's position in the array, so the first job is "job_0". Because this is a
	 * HashMap, getConfigString and getShortConfig emit jobs in no fixed order.
	 */
	private final Map<String, JobConfig> jobsConfig = new HashMap<String, JobConfig>();
	private Log log = null;
	/**
	 * Starts true and is only ever cleared, by a failure while loading names, reading the body or
	 * parsing it.
	 */
	private boolean valid = true;
	private String configError = null;
	/**
	 * The raw parsed body, or null if reading or parsing failed before it was assigned.
	 */
	private JsonObject config;

	public Config(HttpServletRequest request, Log log, String logDir) {
		// Load the allowed parameter names once from the bundled properties file
		// Locked so that two first requests at once neither both fill the lists nor read them half
		// filled.
		synchronized (global_parameters) {
			// An empty global_parameters marks all three lists as not yet loaded.
			if (global_parameters.isEmpty())
				try (InputStream in = this.getClass()
						.getResourceAsStream("/resources/rest_api/config/parameters.properties");
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in))) {
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						if (line.trim().startsWith("global.")) {
							// Drops the 7-character "global." prefix. Everything after it becomes
							// the name, including any text after a '='.
							global_parameters.add(line.trim().substring(7));
							continue;
						}
						if (line.trim().startsWith("local.")) {
							// Drops the 6-character "local." prefix.
							local_parameters.add(line.trim().substring(6));
							continue;
						}
						if (line.trim().startsWith("deploymode.")) {
							// Drops the 11-character "deploymode." prefix.
							deploy_modes.add(line.trim().substring(11));
						}
					}
				} catch (IOException e) {
					valid = false;
					configError = e.getMessage();

					// Uses the log parameter because this.log is not assigned until after this
					// block.
					log.info(Util.getMessage(this.getClass(), e.getMessage()));
				}
		}
		try {
			// Stored so that validate can log later.
			this.log = log;
			init(request.getReader(), log, logDir);
		} catch (IOException e) {

			log.info(Util.getMessage(this.getClass(), e.getMessage()));
			valid = false;
		}
	}

	/**
	 * Any exception here, such as malformed JSON, a non-object jobs entry or an unknown key, is
	 * caught, logged and recorded. Entries stored before the failure stay in the maps.
	 */
	protected void init(BufferedReader reader, Log log, String logDir) {
		try (JsonReader jsonReader = Json.createReader(reader)) {
			JsonObject root = jsonReader.readObject();
			this.config = root;
			JsonObject global = root.getJsonObject(Constants.GLOBAL);
			if (global != null) {
				for (String key : global.keySet()) {
					// A single unknown global key rejects the whole configuration.
					if (!global_parameters.contains(key)) {
						throw new Exception(lang.txt("INVALID_CONFIG_PARAM") + key);
					}
					String value = Util.getString(global, key);
					// getConfigString writes one entry per line, so an embedded break would start
					// a further entry. Values are rejected for either '\n' or '\r'.
					if (value != null && containsLineBreak(value)) {
						throw new Exception(lang.txt("INVALID_CONFIG_PARAM") + key);
					}
					// Keys whose value comes back null are skipped rather than stored.
					if (value != null)
						globalConfig.put(key, value);
				}
			}
			// Set even when there is no global object, and it overwrites any value the request
			// gave for this key.
			globalConfig.put(Constants.AUTO_LOG_DIR, logDir);
			JsonArray jobs = root.getJsonArray(Constants.JOBS);
			// A body without a jobs array is still valid; validate then has no jobs to check and
			// returns null.
			if (jobs == null) {
				return;
			}

			for (int i = 0; i < jobs.size(); i++) {
				JsonObject job = jobs.getJsonObject(i);
				JobConfig jobConfig = new JobConfig(job, logDir);
				jobsConfig.put("job_" + i, jobConfig);
			}
		} catch (Exception e) {
			log.info(Util.getMessage(getClass(), e.getMessage()));
			this.configError = e.getMessage();
			this.valid = false;
		}
	}

	private static boolean containsLineBreak(String value) {
		return value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
	}

	public boolean isValid() {
		return this.valid;
	}

	public String getAutoupg_log_dir() {
		return globalConfig.get(Constants.AUTO_LOG_DIR);
	}

	/**
	 * Emits each global entry as GLOBAL, DOT, name, EQUAL, value and a NEW_LINE. Then, for each
	 * job, it adds a separating NEW_LINE followed by that job's lines, which are prefixed with its
	 * "job_N" key.
	 */
	public String getConfigString() {
		StringBuffer str = new StringBuffer();
		for (String param : globalConfig.keySet()) {
			str.append(Constants.GLOBAL + Constants.DOT + param + Constants.EQUAL + globalConfig.get(param));
			str.append(Constants.NEW_LINE);
		}
		for (Map.Entry<String, JobConfig> entry : jobsConfig.entrySet()) {
			str.append(Constants.NEW_LINE);
			str.append(entry.getValue().getConfigString(entry.getKey()));
			str.append(Constants.NEW_LINE);
		}
		return str.toString();
	}

	public JsonObject getConfig() {
		return config;
	}

	/**
	 * Each job contributes only its source home and sid. JobConfig.getShortJson throws if either
	 * is missing, so call this only after validate has returned null.
	 */
	public JsonObject getShortConfig() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		for (Map.Entry<String, JobConfig> entry : jobsConfig.entrySet()) {
			arrayBuilder.add(entry.getValue().getShortJson());
		}
		builder.add(Constants.JOBS, arrayBuilder.build());
		return builder.build();
	}


	/**
	 * Returns null when the configuration is usable. Otherwise it returns the recorded parse
	 * error, or a generic message for the first job that lacks a sid or source home.
	 */
	public String validate() {
		if (!valid) {
			return configError;
		}

		for (Map.Entry<String, JobConfig> entry : jobsConfig.entrySet()) {
			if (!entry.getValue().validate()) {
				String error = BasicLanguage.getInstance().txt("CONF_INVALID");
				log.info(Util.getMessage(getClass(), error));
				return error;
			}
		}
		return null;
	}

}
