/*
 * Carries the status reply for a task. Setters return this so calls can be chained, getters turn
 * null into an empty string, and getJSON writes taskid, status, message, link and the given config
 * as one JSON object.
 */
package oracle.upgrade.autoupgrade.rest.pojos;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.rest.Constants;

public class TaskStatus {
	private String status = "";
	private String taskID = "";
	private String message = "";
	private String url = "";

	public TaskStatus() {
	}

	public TaskStatus setStatus(String status) {
		this.status = status;
		return this;
	}

	public String getStatus() {
		// Null is mapped to an empty string because JsonObjectBuilder.add rejects null strings;
		// getTaskID and getMessage follow the same rule.
		return this.status == null ? "" : this.status;
	}

	public TaskStatus setTaskID(String taskID) {
		this.taskID = taskID;
		return this;
	}

	public String getTaskID() {
		return this.taskID == null ? "" : this.taskID;
	}

	public TaskStatus setMessage(String message) {
		this.message = message;
		return this;
	}

	public TaskStatus setURL(String url) {
		this.url = url;
		return this;
	}

	public String getMessage() {
		return this.message == null ? "" : this.message;
	}

	public JsonObject getJSON(JsonObject config) {
		JsonObjectBuilder builder = Json.createObjectBuilder();

		builder.add(Constants.TASKID, getTaskID());

		builder.add(Constants.STATUS, getStatus());
		builder.add(Constants.MESSAGE, getMessage());
		// url has no getter, so the same null-to-empty rule is applied inline here.
		builder.add(Constants.LINK, this.url == null ? "" : this.url);
		// A missing config is written as JSON null rather than being left out, so the config key
		// is always present.
		if (config != null) {
			builder.add(Constants.CONFIG, config);
		} else {
			builder.add(Constants.CONFIG, JsonObject.NULL);
		}
		return builder.build();
	}
}
