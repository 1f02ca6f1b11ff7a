package oracle.upgrade.autoupgrade.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.PluginHost;

/*
 Every endpoint over HTTP, through the host stand-in and the upgrade tool stand-in
 */
class EndpointsTest {

    static final String GOOD_JOB = "{\"sid\":\"DB1\",\"source_home\":\"/tmp\"}";
    static final String BAD_JOB = "{\"sid\":\"BAD\",\"source_home\":\"/no/such/home\"}";
    static final HttpClient client = HttpClient.newHttpClient();

    @TempDir
    static Path tmp;
    static Server server;
    static String base;
    // a finished task with a job that finished and one that failed
    static String taskID;

    @BeforeAll
    static void start() throws Exception {
        server = startHost(Map.of());
        base = server.getURI().toString().replaceAll("/$", "") + "/autoupgrade";
        taskID = submit("analyze&restore_on_fail=true", "{\"jobs\":[" + GOOD_JOB + "," + BAD_JOB + "]}");
        waitFinished(taskID);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static Server startHost(Map<String, String> settings) throws Exception {
        System.setProperty(AutoUpgradeSettings.ENABLED, "true");
        System.setProperty(AutoUpgradeSettings.AULOCATION, System.getProperty("upgradetool.jar"));
        System.setProperty(AutoUpgradeSettings.LOGLOCATION, tmp.resolve("logs").toString());
        System.clearProperty(AutoUpgradeSettings.ORDSAUTH);
        settings.forEach(System::setProperty);
        return PluginHost.start(0);
    }

    static HttpResponse<String> send(String method, String url, String user, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null)
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws Exception {
        return send("GET", base + path, "admin", null);
    }

    static HttpResponse<String> post(String path, String body) throws Exception {
        return send("POST", base + path, "admin", body);
    }

    static JsonObject json(HttpResponse<String> response) {
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    static String submit(String mode, String config) throws Exception {
        HttpResponse<String> response = post("/task?mode=" + mode, config);
        assertEquals(201, response.statusCode(), response.body());
        return json(response).getString("taskid");
    }

    static void waitFinished(String id) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (json(get("/task?taskid=" + id)).getString("status").equals("finished"))
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("task " + id + " did not finish");
    }

    static void assertFails(int code, String key, HttpResponse<String> response) {
        assertEquals(code, response.statusCode(), response.body());
        assertEquals(AutoUpgradeServlet.lang.txt(key), json(response).getString("message"));
    }

    @Test
    void settingsGateTheApi() throws Exception {
        Map<String, Map<String, String>> cases = Map.of(
                "AUTOUPGRADE_IS_DISABLED", Map.of(AutoUpgradeSettings.ENABLED, "false"),
                "SETUP_NOT_DONE", Map.of(AutoUpgradeSettings.AULOCATION, tmp.resolve("none.jar").toString()));
        for (Map.Entry<String, Map<String, String>> c : cases.entrySet()) {
            Server host = startHost(c.getValue());
            try {
                JsonObject reply = json(send("GET", host.getURI() + "autoupgrade/tasks", "admin", null));
                assertEquals("failed", reply.getString("status"));
                assertEquals(AutoUpgradeServlet.lang.txt(c.getKey()), reply.getString("message"));
            } finally {
                host.stop();
            }
        }
        Path file = Files.writeString(tmp.resolve("a_file"), "");
        Server host = startHost(Map.of(AutoUpgradeSettings.LOGLOCATION, file.toString()));
        try {
            assertEquals(AutoUpgradeServlet.lang.txt("SETUP_NOT_DONE"),
                    json(send("POST", host.getURI() + "autoupgrade/task?mode=analyze", "admin", "{}")).getString("message"));
        } finally {
            host.stop();
        }
    }

    @Test
    void roleIsNeededOnlyWithOrdsauth() throws Exception {
        assertEquals(401, send("GET", base + "/tasks", null, null).statusCode());
        assertEquals(401, send("GET", base + "/tasks", "viewer", null).statusCode());
        assertEquals(401, send("POST", base + "/task?mode=analyze", "viewer", "{}").statusCode());
        assertEquals(200, send("GET", base + "/tasks", "admin", null).statusCode());
        Server host = startHost(Map.of(AutoUpgradeSettings.ORDSAUTH, "false"));
        try {
            assertEquals(200, send("GET", host.getURI() + "autoupgrade/tasks", null, null).statusCode());
        } finally {
            host.stop();
        }
    }

    @Test
    void submitWritesTheConfigAndRunsTheTool() throws Exception {
        HttpResponse<String> response = post("/task?mode=fixups", "{\"global\":{\"autoupg_log_dir\":\"/client/dir\","
                + "\"target_home\":\"/t\"},\"jobs\":[{\"sid\":\"DB1\",\"source_home\":\"/tmp\",\"log_dir\":\"/client/dir\"}]}");
        assertEquals(201, response.statusCode(), response.body());
        JsonObject reply = json(response);
        String id = reply.getString("taskid");
        assertEquals("submitted", reply.getString("status"));
        assertEquals(base + "/task?taskid=" + id, response.headers().firstValue("Location").orElse(null));
        assertEquals("submitted", json(get("/task?taskid=" + id)).getString("status"));

        String config = Files.readString(tmp.resolve("logs").resolve(id).resolve("config.cfg"));
        String own = tmp.resolve("logs").resolve(id).toString();
        assertTrue(config.contains("global.autoupg_log_dir=" + own), config);
        assertTrue(config.contains("job_0.log_dir=" + own), config);
        assertTrue(config.contains("global.target_home=/t"), config);
        assertFalse(config.contains("/client/dir"), config);

        waitFinished(id);
        JsonObject status = json(get("/status?taskid=" + id)).getJsonObject("autoupgrade_status");
        assertEquals("FIXUPS", status.getString("mode"));
        assertFalse(status.getBoolean("restoreOnFail"));
    }

    @Test
    void badSubmissionsAreRefused() throws Exception {
        String job = "{\"jobs\":[" + GOOD_JOB + "]}";
        assertFails(400, "INVALID_MODE", post("/task?mode=rollback", job));
        assertFails(400, "INVALID_MODE", post("/task", job));
        HttpResponse<String> unknown = post("/task?mode=analyze", "{\"global\":{\"no_such\":\"1\"}}");
        assertEquals(400, unknown.statusCode());
        assertEquals(AutoUpgradeServlet.lang.txt("INVALID_CONFIG_PARAM") + "no_such", json(unknown).getString("message"));
        HttpResponse<String> lineBreak = post("/task?mode=analyze",
                "{\"jobs\":[{\"sid\":\"DB1\\nglobal.x=1\",\"source_home\":\"/tmp\"}]}");
        assertEquals(AutoUpgradeServlet.lang.txt("INVALID_CONFIG_PARAM") + "sid", json(lineBreak).getString("message"));
        assertFails(400, "CONF_INVALID", post("/task?mode=analyze", "{\"jobs\":[{\"source_home\":\"/tmp\"}]}"));
        assertEquals(400, post("/task?mode=analyze", "").statusCode());
    }

    @Test
    void taskStateNeedsAKnownTaskid() throws Exception {
        assertEquals("finished", json(get("/task?taskid=" + taskID)).getString("status"));
        assertFails(400, "TASKID_REQUIRED", get("/task"));
        assertFails(404, "INVALID_TASKID", get("/task?taskid=job_none"));
        assertFails(404, "INVALID_TASKID", post("/task?taskid=job_none", null));
    }

    @Test
    void rerunOnlyOnceFinished() throws Exception {
        String id = submit("analyze", "{\"jobs\":[" + GOOD_JOB + "]}");
        assertFails(400, "CANNOT_RERUN_AUTOUPGRADE_TASK", post("/task?taskid=" + id, null));
        waitFinished(id);
        assertFails(400, "INVALID_MODE", post("/task?taskid=" + id + "&mode=rollback", null));

        HttpResponse<String> rerun = post("/task?taskid=" + id + "&mode=deploy", "{\"jobs\":[]}");
        assertEquals(201, rerun.statusCode(), rerun.body());
        assertEquals(AutoUpgradeServlet.lang.txt("config_ignore"), json(rerun).getString("message"));
        waitFinished(id);
        JsonObject job = json(get("/status?taskid=" + id)).getJsonObject("autoupgrade_status").getJsonArray("jobs").getJsonObject(0);
        assertEquals("DEPLOY", job.getString("mode"));
        assertEquals(101, job.getInt("jobNo"));

        HttpResponse<String> noBody = post("/task?taskid=" + id, null);
        assertEquals(201, noBody.statusCode());
        assertEquals("", json(noBody).getString("message"));
    }

    @Test
    void tasksListsEachTask() throws Exception {
        JsonObject tasks = json(get("/tasks"));
        JsonObject task = tasks.getJsonArray("tasks").getValuesAs(JsonObject.class).stream()
                .filter(t -> t.getString("taskid").equals(taskID)).findFirst().orElseThrow();
        assertEquals(tasks.getJsonArray("tasks").size(), tasks.getInt("total_tasks"));
        assertEquals("analyze", task.getString("mode"));
        assertEquals(2, task.getJsonObject("config").getJsonArray("jobs").size());
        assertEquals(base + "/task?taskid=" + taskID, task.getString("link"));
    }

    @Test
    void consoleIsTheToolsOutput() throws Exception {
        HttpResponse<String> console = get("/console?taskid=" + taskID);
        assertTrue(console.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertTrue(console.body().contains("Mode ANALYZE, restore_on_fail true"), console.body());
        assertTrue(console.body().contains("Job 101 (BAD)"), console.body());
    }

    @Test
    void logsAreListedAndServed() throws Exception {
        String logs = "/log?taskid=" + taskID;
        JsonObject entry = json(get(logs)).getJsonArray("logs").getValuesAs(JsonObject.class).stream()
                .filter(l -> l.getString("filename").endsWith("autoupgrade_user.log")).findFirst().orElseThrow();
        assertTrue(send("GET", entry.getString("link"), "admin", null).body().contains("Job 100 (DB1) finished"));
        assertTrue(get(logs + "&type=errlog").body().contains("Job 101 (BAD): source_home /no/such/home"));
        assertTrue(get(logs + "&type=autolog").body().contains("Job 100 (DB1): stage ANALYZE"));

        String html = get(logs + "&name=status.html").body();
        String link = base + "/log?taskid=" + taskID + "&amp;name=DB1/100/report.html";
        assertTrue(html.contains("<a href=\"" + link + "\">"), html);
        assertTrue(send("GET", link.replace("&amp;", "&"), "admin", null).body().contains("status finished"));
        assertFails(200, "INVALID_LOG_NAME", get(logs + "&name=no_such.log"));

        String removed = submit("analyze", "{\"jobs\":[" + GOOD_JOB + "]}");
        waitFinished(removed);
        try (Stream<Path> files = Files.walk(tmp.resolve("logs").resolve(removed))) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        HttpResponse<String> none = get("/log?taskid=" + removed);
        assertEquals(200, none.statusCode(), none.body());
        assertTrue(json(none).getJsonArray("logs").isEmpty());
    }

    @Test
    void progressAndStatusComeFromTheTool() throws Exception {
        String id = submit("analyze", "{\"jobs\":[" + GOOD_JOB + "]}");
        waitFinished(id);
        JsonObject progress = json(get("/progress?taskid=" + id));
        assertEquals("successful", progress.getString("status"));
        assertEquals(100, progress.getJsonObject("autoupgrade_progress").getInt("totalPercentCompleted"));
        JsonObject status = json(get("/status?taskid=" + taskID));
        assertEquals("successful", status.getString("status"));
        assertEquals("failed", status.getJsonObject("autoupgrade_status").getJsonArray("jobs").getJsonObject(1).getString("status"));

        Files.delete(tmp.resolve("logs").resolve(id).resolve(Constants.PROGRESSFILE.substring(1)));
        JsonObject missing = json(get("/progress?taskid=" + id));
        assertEquals("failed", missing.getString("status"));
        assertTrue(missing.getString("message").contains("progress.json"));
        assertTrue(missing.isNull("autoupgrade_progress"));
    }
}
