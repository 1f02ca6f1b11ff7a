/*
 * Answers GET /autoupgrade/console by validating the requested task and returning the console.out
 * text file from that task's log directory as plain text.
 */
package oracle.upgrade.autoupgrade.rest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.pojos.Task;

public class ConsoleHandler implements GetHandler
{
    private final Log log;

    public ConsoleHandler(Log log)
    {
        this.log = log;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException 
    {
        // A null task means validation failed, and validateTaskID has been given the response to
        // report that failure.
        Task task = Util.validateTaskID(request, response, log, 
                Constants.CONSOLE);
        if(task == null)
            return;

        // For example, a log directory of /tmp/au/42 gives /tmp/au/42/console.out on a system
        // whose separator is "/".
        String loc = String.join(Constants.SEPARATOR, task.getLogDir(), 
                "console.out");

        generateReturn(request, response, task.getTaskID(), loc);
    }

    private void generateReturn(HttpServletRequest request, 
            HttpServletResponse response, String taskID, String console) 
            throws IOException
    {
        Util.generateTxtReturn(request, response, console, log);
    }
}
