/*
 * Lists every task in the servlet-context map under Constants.AU_TASKS as one JSON object holding
 * a total count and an array of each task's short JSON. The array follows the map's iteration
 * order, which is submission order for the map TaskHandler creates. Before any task is registered,
 * the reply is a count of 0 with an empty array.
 */
package oracle.upgrade.autoupgrade.rest;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.pojos.Task;

public class TasksHandler implements GetHandler {

    private final Log log;

    public TasksHandler(Log log) {
        this.log = log;
    }

    /**
     * /tasks
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        @SuppressWarnings("unchecked")
        Map<String, Task> tasks = (Map<String, Task>)request.getSession().getServletContext().getAttribute(Constants.AU_TASKS);
        JsonObjectBuilder builder = Json.createObjectBuilder();
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // The map is absent until a first task is registered; the tasks key is still written
        // below, as an empty array.
        if (tasks == null) {
            builder.add(Constants.TOTAL_TASKS, 0);
        } else {
            // Held while iterating, so a task submitted meanwhile waits instead of breaking the
            // iteration.
            synchronized (tasks) {
                builder.add(Constants.TOTAL_TASKS, tasks.size());
                for (Map.Entry<String, Task> entry : tasks.entrySet()) {
                    arrayBuilder.add(entry.getValue().getShortJSON(request));
                }
            }
        }
        builder.add(Constants.TASKS, arrayBuilder.build());
        response.setContentType(Constants.MIME_TYPE.JSON.value);
        Util.writeJson2Response(response, builder.build(), log);
    }
}
