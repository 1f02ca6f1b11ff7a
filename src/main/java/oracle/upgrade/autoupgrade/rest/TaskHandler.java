/*
 * Serves one AutoUpgrade task over HTTP: POST starts a new task or reruns a finished one, and GET
 * reports one task's process status. A new task has its mode checked against Config.deploy_modes
 * and is started through AUProcess. Only after that is it registered in the servlet-context map
 * under Constants.AU_TASKS, which Util.validateTaskID and TasksHandler read. Replies are
 * TaskStatus JSON from generateTaskReturn, which copies the taskURL field that setLocation stores,
 * so setLocation runs first on success paths.
 */
package oracle.upgrade.autoupgrade.rest;

import jakarta.json.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.pojos.Config;
import oracle.upgrade.autoupgrade.rest.pojos.Env;
import oracle.upgrade.autoupgrade.rest.pojos.Task;
import oracle.upgrade.autoupgrade.rest.pojos.TaskStatus;
import oracle.upgrade.commons.lang.BasicLanguage;

public class TaskHandler implements GetHandler, PostHandler {

    private final Log log;
    private final Env env;
    /**
     * URL last built by setLocation and copied into each reply body by generateTaskReturn; it is
     * null until setLocation first runs.
     */
    private String   taskURL;

    public TaskHandler(Log log, Env env) {
        this.log = log;
        this.env = env;
    }

    /**
     * POST /task
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A taskid parameter selects the rerun path; without one, a new task starts below.
        if (request.getParameter(Constants.TASKID) != null) {
            // Restart task
            Task task = Util.validateTaskID(request, response, log, Constants.CONFIG);
            // validateTaskID has already written the 400 or 404 reply when it returns null.
            if (task == null)
                return;
            // Get the mode; it is optional for a rerun
            String mode = request.getParameter(Constants.MODE);
            if (mode != null) {
                // Upper-cased with a fixed locale so the deploy_modes check does not depend on the
                // server's default locale; a missing mode stays null and goes to rerun as is.
                mode = mode.toUpperCase(Locale.ENGLISH);
                if (!Config.deploy_modes.contains(mode)) {
                    generateTaskReturn(response, Constants.BAD_REQUEST, task.getTaskID(), BasicLanguage.getInstance().txt("INVALID_MODE"), null);
                    return; 
                }
            }
            String message = null;
            // Config is parsed from the rerun request only to see whether config text was sent; if
            // it was, the reply carries the config_ignore message alongside the task's existing
            // config.
            Config cfg = new Config(request, log, task.getEnv().getWorkingDir());
            if (cfg.getConfigString().length() > 0) {
                message = BasicLanguage.getInstance().txt("config_ignore");
            }
            // Locking the task makes the FINISHED check and the rerun one step, so two concurrent
            // reruns of one task cannot both pass the check.
            synchronized(task) {
                if (!task.getProcessStatus().equals(Constants.FINISHED)) {
                    // A task that has not finished cannot be rerun
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    generateTaskReturn(response, Constants.BAD_REQUEST, task.getTaskID(), BasicLanguage.getInstance().txt("CANNOT_RERUN_AUTOUPGRADE_TASK"), null);
                    return;
                }
                try {
                    task.rerun(response, mode);
                } catch (Exception e) {
                    generateTaskReturn(response, Constants.FAILED, task.getTaskID(), e.getMessage(), null);
                    return;
                }
                // Need to set 201 for re-run
                setLocation(request, response, task.getTaskID());
                response.setStatus(HttpServletResponse.SC_CREATED);
                generateTaskReturn(response, Constants.SUBMITTED, task.getTaskID(), message, task.getConfig().getConfig());
                return;
            }
        }
        // Start task
        Task task = new Task(request, log, env);
        String taskID = task.getTaskID();
        if (!task.isValid()) {
            generateTaskReturn(response, Constants.BAD_REQUEST, taskID, task.getConfigError(), null);
            return;
        }
        String mode = task.getMode();
        // Null or blank becomes the empty string, and for example " x " becomes "X"; an empty mode
        // is then judged by deploy_modes like any other value.
        mode = (mode == null) ? "" : mode.trim();
        mode = mode.toUpperCase(Locale.ENGLISH);
        if (!Config.deploy_modes.contains(mode)) {
            generateTaskReturn(response, Constants.BAD_REQUEST, taskID, BasicLanguage.getInstance().txt("INVALID_MODE"), null);
            return; 
        }
        boolean restore_on_fail = false;
        String restore_str = task.getRestore_On_Fail();
        // Only the text true, in any letter case, enables restore; null, empty or text such as yes
        // leaves it false.
        if (restore_str != null && restore_str.equalsIgnoreCase("true")) {
            restore_on_fail = true;
        }
        try {
            // The process starts before the task is registered; if start throws, the task never
            // enters the map and cannot be looked up.
            new AUProcess().start(mode, restore_on_fail, task);
        } catch (Exception e) {
            generateTaskReturn(response, Constants.FAILED, taskID, e.getMessage(), null);
            return;
        }
        // Locked on the context that holds the map, so two first tasks at once cannot each create
        // a map of their own and lose the other.
        ServletContext context = request.getSession().getServletContext();
        synchronized (context) {
            @SuppressWarnings("unchecked")
            Map<String, Task> tasks = (Map<String, Task>)context.getAttribute(Constants.AU_TASKS);
            // The first task creates the map; it is insertion-ordered so /tasks lists tasks in
            // submission order, and synchronized since every request reads it.
            if (tasks == null) {
                tasks = Collections.synchronizedMap(new LinkedHashMap<>());
            }
            tasks.put(taskID, task);
            context.setAttribute(Constants.AU_TASKS, tasks);
        }
        setLocation(request, response, taskID);
        // Need to set 201 for new job
        response.setStatus(HttpServletResponse.SC_CREATED);
        generateTaskReturn(response, Constants.SUBMITTED, taskID, "", task.getConfig().getConfig());
    }

    /**
     * GET /task?taskid=...
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Task task = Util.validateTaskID(request, response, log, Constants.CONFIG);
        if (task == null)
            return;
        setLocation(request, response, task.getTaskID());
        response.setStatus(HttpServletResponse.SC_OK);
        generateTaskReturn(response, task.getProcessStatus(), task.getTaskID(), "", task.getConfig().getConfig());
    }

    /**
     * Only BAD_REQUEST changes the HTTP status, to 400; every other status keeps what the caller
     * set. The URL field is whatever taskURL holds at this moment.
     */
    private void generateTaskReturn(HttpServletResponse response, String status, String taskID,
            String message, JsonObject config) {
        TaskStatus taskStatus = new TaskStatus();
        taskStatus.setStatus(status).setTaskID(taskID).setMessage(message).setURL(taskURL);
        if (status.equals(Constants.BAD_REQUEST)) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        Util.writeJson2Response(response, taskStatus.getJSON(config), log);
    }

    private void setLocation(HttpServletRequest request, HttpServletResponse response, String taskID) {
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int port = request.getServerPort();
        String uri = request.getRequestURI();
        // Remove characters outside the allowed set from the uri
        uri = uri.replaceAll("[^\\\\ _a-zA-Z0-9-./]", "");
        int index = uri.lastIndexOf("/task");
        uri = uri.substring(0, index);
        taskURL = scheme + "://"+serverName+":"+port+uri+"/task?taskid="+taskID;
        response.setHeader("Location", taskURL);
    }
}
