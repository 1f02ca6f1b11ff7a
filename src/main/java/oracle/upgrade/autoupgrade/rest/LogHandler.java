/*
 * Serves AutoUpgrade log files for a validated task through the log endpoint. A name parameter
 * takes priority, and the handler finds the first file under the task's log directory whose path
 * ends with that name. Otherwise a known type returns one fixed log file. Any other or missing
 * type returns a JSON list of log files, each with a link that adds name= to the current query, so
 * following a link calls this handler again through the name branch.
 */
package oracle.upgrade.autoupgrade.rest;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.pojos.Task;
import oracle.upgrade.commons.lang.BasicLanguage;

public class LogHandler implements GetHandler
{
    private final Log log;

    public LogHandler(Log log) 
    {
        this.log = log;
    }

    @Override
    public void doGet(HttpServletRequest request, 
            HttpServletResponse response) throws ServletException, IOException 
    {
        // The name is compared only as a path suffix, not matched exactly.
        String name = request.getParameter("name");
        String type = request.getParameter("type");
        
        // Any missing or unrecognised type, for example type=foo, is treated as a request for the
        // list of logs, and the matching is case-insensitive.
        if(type == null || (!type.equalsIgnoreCase(Constants.ERRLOG) && 
                    !type.equalsIgnoreCase(Constants.USERLOG) && 
                    !type.equalsIgnoreCase(Constants.AUTOLOG)))
            type = Constants.LOGS;
        
        // validates  taskID
        Task task = Util.validateTaskID(request, response, log, type);
        if(task == null)
            return;
        
        String loc = task.getConfig().getAutoupg_log_dir();
        
        // return name, autolog, or list of files
        if(name != null && name.length() > 0)
        {
            // With a name, search returns absolute paths, and the first one is served;
            // File.listFiles gives no fixed order, so with several matches the chosen file can
            // differ between systems.
            String[] ret = search(new File(loc), name, 
                    loc.length() + 1);
            if(ret != null && ret.length > 0)
               loc = ret[0];
            else
            {
                Util.generateErrorReturnJson(task.getTaskID(), 
                        Constants.BAD_REQUEST, 
                        BasicLanguage.getInstance().txt("INVALID_LOG_NAME"), 
                        null, response, type, log);
                return;
            }
        }
        else if(type.equalsIgnoreCase(Constants.ERRLOG))
        {
            loc += Constants.ERRLOGFILE;
        }
        else if(type.equalsIgnoreCase(Constants.USERLOG))
        {
            loc += Constants.USERLOGFILE;
        }
        else if(type.equalsIgnoreCase(Constants.AUTOLOG))
        {
            loc += Constants.AUTOLOGFILE;
        }
        else
        {
            // logs
            String[] ret = search(new File(loc), null, loc.length() + 1);
            writeLogList(request, response, ret);
            return;
        }
        
        Util.generateTxtReturn(request, response, loc, log);
    }
    
    /*
    Method gets context path of a file or all files 
    */
    private String[] search(File dir, String fileName, int index)
    {
        List<String> list = new ArrayList<String>();
        // listFiles returns null when dir is not a readable directory, which then holds no logs.
        File[] files = dir.listFiles();
        if(files == null)
            return new String[0];
        // Recursion visits every subdirectory, so the results cover the whole tree below the log
        // directory.
        for(File file : files)
        {
            if(file.isDirectory())
                list.addAll(Arrays.asList(search(file, fileName, 
                        index)));
            else
            {
                // Name searches keep the full path for serving, while listings keep the trimmed
                // relative path that is used in the links.
                if(fileName != null)
                {
                    if(file.getAbsolutePath().endsWith(fileName))
                        list.add(file.getAbsolutePath());
                }
                else
                {
                    // return logs
                    if(file.getAbsolutePath().endsWith(Constants.LOG) || 
                       file.getAbsolutePath().endsWith(Constants.HTML) || 
                       file.getAbsolutePath().endsWith(Constants.JSON) || 
                       file.getAbsolutePath().endsWith(Constants.XML))
                        list.add(file.getAbsolutePath().substring(
                                                index));
                }
            }
        }
            
        // An empty array rather than null is returned when nothing matches or the directory cannot
        // be read.
        return list.toArray(new String[list.size()]);
    }
    
    private void writeLogList(HttpServletRequest request, 
            HttpServletResponse response, String[] list)
    {
        // The content type is set before the JSON is written so that the client parses the body as
        // JSON.
        response.setContentType(Constants.MIME_TYPE.JSON.value);
        JsonObjectBuilder builder = Json.createObjectBuilder();
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        
        if(list != null)
        {
            for(String log : list)
            {
                JsonObjectBuilder builderLog = Json.createObjectBuilder();
                builderLog.add(Constants.LOGFILE, log);
                // The relative file name is appended unencoded to the current URL and query.
                builderLog.add(Constants.LINK, 
                        request.getRequestURL() + "?" + 
                        request.getQueryString() + "&name=" + log);
                arrayBuilder.add(builderLog.build());
            }
        }
        // With no files, the reply is {"logs":[]}.
        builder.add(Constants.LOGS, arrayBuilder.build());
        Util.writeJson2Response(response, builder.build(), this.log);
    }
}
