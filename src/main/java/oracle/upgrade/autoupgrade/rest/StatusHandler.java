/*
 * Answers the status endpoint the same way the progress handler does, reading status.json from the
 * status folder under the task's log directory and returning it tagged "autoupgrade_status".
 */
package oracle.upgrade.autoupgrade.rest;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.pojos.Task;

public class StatusHandler implements GetHandler
{
    private final Log log;

    public StatusHandler(Log log) 
    {
        this.log = log;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException 
    {
        Task task = Util.validateTaskID(request, response, log, 
                Constants.AUSTATUS);
        // A null task means validation has already failed, so no file is read.
        if(task == null)
            return;

        // get status file location
        String loc = task.getConfig().getAutoupg_log_dir() + 
                Constants.STATUSFILE;
        try(BufferedReader reader = new BufferedReader(new FileReader(loc));
                JsonReader jsonReader = Json.createReader(reader))
        {
            JsonObject status = jsonReader.readObject();
            Util.generateReturnJson(task.getTaskID(), 
                Constants.SUCCESSFUL, "", status, response, 
                Constants.AUSTATUS, log);
        }
        catch(Exception e)
        {
            Util.generateReturnJson(task.getTaskID(), 
                Constants.FAILED, e.getMessage(), null, response, 
                Constants.AUSTATUS, log);
        }
    }
}
