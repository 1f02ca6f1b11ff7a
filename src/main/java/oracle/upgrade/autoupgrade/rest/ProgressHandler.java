/*
 * Answers the progress endpoint by reading progress.json from the status folder under the task's
 * AutoUpgrade log directory and returning its JSON object, tagged "autoupgrade_progress", together
 * with the task ID and a status.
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

public class ProgressHandler implements GetHandler 
{
    private final Log log;

    public ProgressHandler(Log log) 
    {
        this.log = log;
    }

    @Override
    public void doGet(HttpServletRequest request, 
            HttpServletResponse response) throws ServletException, IOException 
    {
        Task task = Util.validateTaskID(request, response, log, 
                Constants.PROGRESS);
        if(task == null)
            return;

        // The log directory must not end with a separator, because PROGRESSFILE already starts
        // with one.
        String loc = task.getConfig().getAutoupg_log_dir() + 
                Constants.PROGRESSFILE;

        // Both readers are closed by try-with-resources, whether or not parsing succeeds.
        try(BufferedReader reader = new BufferedReader(new 
                FileReader(loc));
                JsonReader jsonReader = Json.createReader(reader))
        {
            JsonObject progress = jsonReader.readObject();
            Util.generateReturnJson(task.getTaskID(), 
                Constants.SUCCESSFUL, "", 
                progress, response, Constants.PROGRESS, log);
        }
        catch(Exception e)
        {
            Util.generateReturnJson(task.getTaskID(), 
                Constants.FAILED, e.getMessage(), 
                null, response, Constants.PROGRESS, log);
        }
    }
}
