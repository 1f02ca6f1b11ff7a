/*
 * Checks and records the locations of the JVM, the upgrade jar and the working directory that
 * tasks run in. initialize substitutes defaults for a blank JVM or jar path, requires the jar to
 * be an existing file, and requires the log location to be a directory, creating it if it is
 * missing. On each failure it logs, writes a FAILED JSON reply to the response and returns null.
 * On success it stores the three values and returns itself, and Task later builds per-task log
 * paths from getWorkingDir.
 */
package oracle.upgrade.autoupgrade.rest.pojos;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.io.File;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.Constants;
import oracle.upgrade.autoupgrade.rest.Util;
import oracle.upgrade.commons.lang.BasicLanguage;

public class Env {
	private final BasicLanguage lang = BasicLanguage.getInstance();

	private String jvmLocation = "";
	private String autoUpgradeJar = "";
	private String working_dir = "";

	public Env() {
	}

	/**
	 * A null return means the error reply has already been written, so the caller must not write
	 * another response.
	 */
	public Env initialize(HttpServletResponse resp, String auLocation, String logLocation, String jvmLocation, Log log) {
		if ((jvmLocation == null) || (jvmLocation.length() == 0))
			jvmLocation = "java";
		if ((auLocation == null) || (auLocation.length() == 0)) {
			auLocation = "autoupgrade.jar";
		}
		// A relative path such as the default "autoupgrade.jar" is resolved against the server
		// process's current directory.
		File auFile = new File(auLocation);
		if (!auFile.isFile()) {

			log.info(Util.getMessage(this.getClass(), lang.txt("AU_INVALID")));
			generateSetupReturn(resp, false, lang.txt("SETUP_NOT_DONE"), log);
			return null;
		}
		File logFile = new File(logLocation);
		try {
			if (!logFile.exists()) {
				// mkdir creates only the last path element, so this fails when the parent does not
				// exist.
				boolean status = logFile.mkdir();
				if (!status) {
					log.info(Util.getMessage(this.getClass(), lang.txt("DIR_INVALID")));
					generateSetupReturn(resp, false, lang.txt("SETUP_NOT_DONE"), log);
					return null;
				}
			}
		} catch (SecurityException e) {

			// A SecurityException is only logged; the isDirectory check below then decides the
			// outcome.
			log.info(Util.getMessage(this.getClass(), e.getMessage()));

		}
		// Rejects both a location that could not be created and an existing plain file.
		if (!logFile.isDirectory()) {

			log.info(Util.getMessage(this.getClass(), lang.txt("DIR_INVALID")));
			generateSetupReturn(resp, false, lang.txt("SETUP_NOT_DONE"), log);
			return null;
		}

		// Fields change only on success, so after a failed call the instance keeps its empty
		// defaults.
		this.jvmLocation = jvmLocation;
		this.autoUpgradeJar = auLocation;
		this.working_dir = logLocation;

		return this;
	}

	public String getJvmLocation() {
		return this.jvmLocation;
	}

	public String getAutoUpgradeJar() {
		return this.autoUpgradeJar;
	}

	public String getWorkingDir() {
		return this.working_dir;
	}

	/**
	 * Builds a two-field object of STATUS and MESSAGE and hands it to Util to write as the
	 * response body.
	 */
	private void generateSetupReturn(HttpServletResponse response, boolean status, String message, Log log) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		if (status) {
			builder.add(Constants.STATUS, Constants.SUCCESSFUL);
			builder.add(Constants.MESSAGE, message);
		} else {
			builder.add(Constants.STATUS, Constants.FAILED);
			builder.add(Constants.MESSAGE, message);
		}
		Util.writeJson2Response(response, builder.build(), log);
	}
}
