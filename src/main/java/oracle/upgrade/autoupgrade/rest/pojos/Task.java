/*
 * Represents one submitted upgrade request. It holds the mode and restore flag taken from query
 * parameters, a unique ID, a log directory named after that ID under the environment's working
 * directory, and the parsed Config. The task is valid only when the body parsed and every job has
 * its required fields, and only then is the rendered config text kept. A launched process is
 * attached later through setProcess, which also bumps jobNo. getProcessStatus reads that process,
 * and rerun starts a new run with a given or stored mode.
 */
package oracle.upgrade.autoupgrade.rest.pojos;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.AUProcess;
import oracle.upgrade.autoupgrade.rest.Constants;

public class Task {
	private final String mode;
	private final String restore_on_fail;
	private final String taskID;
	private final Config cfg;
	private final String config;
	private final boolean valid;
	private final String configError;
	private Process process = null;
	private final Env env;
	private final String logDir;
	/**
	 * Starts at 99 and rises by one on each setProcess, so the first attached process makes it
	 * 100.
	 */
	private int jobNo = 99;
	/**
	 * Shared by all tasks, so two tasks created in the same millisecond still get different IDs.
	 */
	private static final AtomicLong sequenceNumber = new AtomicLong(0L);

	public Task(HttpServletRequest request, Log log, Env env) {
		this.env = env;
		this.mode = request.getParameter(Constants.MODE);
		this.restore_on_fail = request.getParameter(Constants.RESTORE_ON_FAIL);
		this.taskID = getUniqueTaskID();
		// Computed before Config is built, because Config stores this path in its globals and in
		// every job.
		this.logDir = (env.getWorkingDir() + Constants.SEPARATOR + this.taskID);
		this.cfg = new Config(request, log, this.logDir);
		this.configError = this.cfg.validate();
		// Both checks are needed because a failed read of the request body leaves configError null
		// while isValid is false.
		this.valid = ((this.configError == null) && (this.cfg.isValid()));
		if (this.valid)
			this.config = this.cfg.getConfigString();
		else
			this.config = null;
	}

	public boolean isValid() {
		return this.valid;
	}

	public String getConfigError() {
		return this.configError;
	}

	public String getMode() {
		return this.mode;
	}

	public String getTaskID() {
		return this.taskID;
	}

	public String getRestore_On_Fail() {
		return this.restore_on_fail;
	}

	public Config getConfig() {
		return this.cfg;
	}

	public Process getProcess() {
		return this.process;
	}

	public int getJobNo() {
		return this.jobNo;
	}

	public Task setProcess(Process process) {
		this.process = process;
		this.jobNo += 1;
		return this;
	}

	public String getLogDir() {
		return this.logDir;
	}

	public Env getEnv() {
		return this.env;
	}

	public JsonObject getJSON() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		if (getMode() != null)
			builder.add(Constants.MODE, getMode());
		else
			builder.add(Constants.MODE, JsonObject.NULL);
		builder.add(Constants.TASKID, getTaskID());
		if (getRestore_On_Fail() != null)
			builder.add(Constants.RESTORE_ON_FAIL, getRestore_On_Fail());
		else
			builder.add(Constants.RESTORE_ON_FAIL, JsonObject.NULL);
		// Needs a parsed body, since getConfig is null after a parse failure and the builder
		// rejects null.
		builder.add(Constants.CONFIG, this.cfg.getConfig());
		return builder.build();
	}

	public JsonObject getShortJSON(HttpServletRequest request) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		if (getMode() != null)
			builder.add(Constants.MODE, getMode());
		else
			builder.add(Constants.MODE, JsonObject.NULL);
		builder.add(Constants.TASKID, getTaskID());

		// Needs a valid task, because getShortConfig requires every job to have a sid and source
		// home.
		builder.add(Constants.CONFIG, this.cfg.getShortConfig());

		String url = request.getRequestURL().toString();
		// The request URL must contain "/task". For ".../api/task/list", the cut gives ".../api",
		// and the link becomes ".../api/task?taskid=" plus the ID.
		int index = url.lastIndexOf("/task");
		url = url.substring(0, index);
		builder.add(Constants.LINK, url + "/task?taskid=" + this.taskID);

		return builder.build();
	}

	private String getUniqueTaskID() {
		// Timestamp.toString gives a date, a space and a time with fractional seconds. The space
		// becomes "_", and the counter is appended after another "_".
		String tID = "job_" + new Timestamp(System.currentTimeMillis()).toString().replaceAll(", ", "_").replaceAll(" ", "_") + "_" + sequenceNumber.getAndIncrement();

		// Colons become dots and hyphens become underscores, so the ID holds no spaces, colons or
		// hyphens.
		tID = tID.replaceAll(":", ".").replaceAll("-", "_");
		return tID;
	}

	public String getProcessStatus() {
		// No attached process is reported as FAILED.
		if (this.process == null) {
			return Constants.FAILED;
		}
		try {
			// exitValue throws IllegalThreadStateException while the process still runs, which
			// leads to SUBMITTED. Any exit code counts as FINISHED.
			this.process.exitValue();
			return Constants.FINISHED;
		} catch (IllegalThreadStateException e) {
		}
		return Constants.SUBMITTED;
	}

	public void rerun(HttpServletResponse response, String nMode) throws Exception {
		// A given nMode overrides the stored mode. If both are null the mode defaults to ANALYZE,
		// and the result is trimmed and upper-cased. For example, " deploy" becomes "DEPLOY".
		String mode_ = nMode != null ? nMode : getMode();
		mode_ = mode_ == null ? "ANALYZE" : mode_.trim();
		// The English locale keeps the upper-casing independent of the server's default locale.
		mode_ = mode_.toUpperCase(Locale.ENGLISH);
		boolean restore_on_fail = false;
		String restore_str = getRestore_On_Fail();
		// Only "true", in any letter case, turns restore on; any other value, or no value, leaves
		// it off.
		if ((restore_str != null) && (restore_str.equalsIgnoreCase("true"))) {
			restore_on_fail = true;
		}
		new AUProcess().start(mode_, restore_on_fail, this);
	}
}
