/*
 * Holds the settings of one entry in the jobs array. It accepts only names in
 * Config.local_parameters and rejects values containing line breaks, just as Config does for
 * global keys. The constructor throws on the first bad key, and Config catches that and marks the
 * whole configuration invalid. Config must have loaded the name lists before any instance is
 * built.
 */
package oracle.upgrade.autoupgrade.rest.pojos;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.rest.Constants;
import oracle.upgrade.autoupgrade.rest.Util;
import oracle.upgrade.commons.lang.BasicLanguage;

public class JobConfig {
	private final BasicLanguage lang = BasicLanguage.getInstance();
	private final Map<String, String> jobConfig = new HashMap<String, String>();

	public JobConfig(JsonObject job, String logDir) throws Exception {
		for (String key : job.keySet()) {
			if (!Config.local_parameters.contains(key)) {
				throw new Exception(lang.txt("INVALID_CONFIG_PARAM") + key);
			}
			String value = Util.getString(job, key);
			if (value != null && containsLineBreak(value)) {
				throw new Exception(lang.txt("INVALID_CONFIG_PARAM") + key);
			}
			if (value != null)
				jobConfig.put(key, value);
		}
		// Always added after the request's keys, so it overwrites any log_dir the job supplied.
		jobConfig.put("log_dir", logDir);
	}

	private static boolean containsLineBreak(String value) {
		return value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
	}

	public String getSid() {
		return jobConfig.get(Constants.SID);
	}

	public String getSource_home() {
		return jobConfig.get(Constants.SOURCE_HOME);
	}

	/**
	 * Writes each entry as jobName, DOT, key, EQUAL, value. For example, with jobName "job_0" and
	 * key sid, the entry is prefixed "job_0" DOT "sid".
	 */
	public String getConfigString(String jobName) {
		StringBuffer str = new StringBuffer();
		for (String param : jobConfig.keySet()) {
			str.append(jobName).append(Constants.DOT).append(param).append(Constants.EQUAL).append(jobConfig.get(param));
			str.append(Constants.NEW_LINE);
		}
		return str.toString();
	}

	/**
	 * A job is usable only when both sid and source home are present.
	 */
	public boolean validate() {
		if ((getSid() == null) || (getSource_home() == null)) {
			return false;
		}

		return true;
	}

	/**
	 * JsonObjectBuilder.add rejects a null value, so this needs validate to have returned true.
	 */
	public JsonObject getShortJson() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add(Constants.SOURCE_HOME, getSource_home());
		builder.add(Constants.SID, getSid());

		return builder.build();
	}
}
