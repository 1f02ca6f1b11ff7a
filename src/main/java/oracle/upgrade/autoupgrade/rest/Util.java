/*
 * Static helpers shared by the REST handlers: finding a task by its taskid parameter in the
 * servlet-context map, building task status and error JSON bodies, and writing JSON pretty-printed
 * to the response. They also serve report files with a content type chosen by file suffix. Files
 * named status.html have their relative links rewritten so they point back through the current
 * request URL.
 */
package oracle.upgrade.autoupgrade.rest;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;
import jakarta.json.stream.JsonGenerator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.pojos.Task;
import oracle.upgrade.commons.lang.BasicLanguage;

public class Util {

    private Util() {
        super();
    }

    /**
     * Renders the object pretty-printed into a string first, then prints it to the response
     * writer. An IOException is logged at info level and not rethrown, so callers cannot tell that
     * the write failed.
     */
    public static void writeJson2Response(HttpServletResponse response, JsonObject object, Log log) {
        response.setContentType(Constants.MIME_TYPE.JSON.value);
        Map<String, Boolean> config = new HashMap<String, Boolean>();
        config.put(JsonGenerator.PRETTY_PRINTING, true);
        JsonWriterFactory writerFactory = Json.createWriterFactory(config);
        try(StringWriter sw = new StringWriter();
            JsonWriter writer = writerFactory.createWriter(sw);){
            writer.writeObject(object);
            response.getWriter().println(sw.toString());
        } catch (IOException e) {
            log.info(getMessage(Util.class, e.getMessage()));
        }
    }

    /**
     * Returns null only when the key is absent; a key holding JSON null is a non-null JsonValue,
     * so getString then throws ClassCastException, as it does for any non-string value.
     */
    public static String getString(JsonObject json, String key) {
        if (json.get(key) == null)
            return null;
        return json.getString(key) ;
    }

    public static Boolean getBoolean(JsonObject json, String key) {
        if (json.get(key) == null)
            return null;
        return json.getBoolean(key);
    }

    /**
     * A missing taskid gives 400, while an unknown id or an absent map gives 404. Both write an
     * error body whose status field is BAD_REQUEST and return null, so callers only need to stop.
     */
    public static Task validateTaskID(HttpServletRequest request, HttpServletResponse response, Log log, String type) throws IOException {
        String taskID = request.getParameter(Constants.TASKID);
        if (taskID == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            Util.generateErrorReturnJson("", Constants.BAD_REQUEST, BasicLanguage.getInstance().txt("TASKID_REQUIRED"), null, response, type, log);
            return null;
        }
        Task task = null;
        @SuppressWarnings("unchecked")
        Map<String, Task> tasks = (Map<String, Task>)request.getSession().getServletContext().getAttribute(Constants.AU_TASKS);
        if (tasks != null) {
            task = tasks.get(taskID);
        }
        if (task == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            Util.generateErrorReturnJson(taskID, Constants.BAD_REQUEST, BasicLanguage.getInstance().txt("INVALID_TASKID"), null, response, type, log);
            return null;
        }
        return task;
    }

    /**
     * A JsonObject report is nested under the type key, any other non-null report must be a String
     * or the cast throws, and null is written as JSON null. taskID, status and message must be
     * non-null, since JsonObjectBuilder rejects null values.
     */
    public static void generateReturnJson(String taskID, String status, String message,
            Object report, HttpServletResponse response, String type, Log log) {
        response.setContentType(Constants.MIME_TYPE.JSON.value);
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add(Constants.TASKID, taskID);
        builder.add(Constants.STATUS, status);
        builder.add(Constants.MESSAGE, message);
        if (report != null) {
            if (report instanceof JsonObject)
                builder.add(type, (JsonObject)report);
            else
                builder.add(type, (String)report);
        } else
            builder.add(type, JsonObject.NULL);
        writeJson2Response(response, builder.build(), log);
    }

    /**
     * Error body whose link and config keys are always written as empty strings, so clients find
     * both keys.
     */
    public static void generateErrorReturnJson(String taskID, String status, String message,
            Object report, HttpServletResponse response, String type, Log log) {
        response.setContentType(Constants.MIME_TYPE.JSON.value);
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add(Constants.TASKID, taskID);
        builder.add(Constants.STATUS, status);
        builder.add(Constants.MESSAGE, message);
        // If link and config is null for error, then need to pass non null value
        builder.add(Constants.LINK, "");
        builder.add(Constants.CONFIG, "");
        writeJson2Response(response, builder.build(), log);
    }

    /**
     * Appends Constants.NEW_LINE after each line read. Any failure, such as a missing file, is
     * logged and yields whatever was read so far, possibly the empty string.
     */
    public static String readFile(HttpServletRequest request, String loc, Log log) {
        StringBuffer output = new StringBuffer();
        boolean isStatusHtml = false;
        String href = null;
        if (loc.endsWith("status.html")) {
            // Need to change relative link for global html
            isStatusHtml = true;
            StringBuffer url = request.getRequestURL();
            String query = request.getQueryString();
            String href1 = "";
            int index1 = query.indexOf("name=");
            int index2 = query.indexOf("&", index1);
            if (index2 > -1) {
                href1 = query.substring(index2+1);
            }
            href = url.append("?").append(href1).append((href1.length()==0) ? "" : "&").append(query.substring(0, index1+"name=".length())).toString();
            href = escapeHtmlAttribute(href);
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(loc))) {
            String line = reader.readLine();
            while (line != null) {
                if (isStatusHtml && line.indexOf("<a href=\"../../../..") > -1) {
                   // The text that followed the ../../../../ prefix in the link becomes the value
                   // of name; quoteReplacement keeps any $ or backslash in href literal instead of
                   // being read as a group reference.
                   line = line.replaceAll("../../../../", Matcher.quoteReplacement(href));
                }
                output.append(line + Constants.NEW_LINE);
                line = reader.readLine();
            }
        } catch (Exception e) {
            log.info(getMessage(Util.class, e.getMessage()));
        }
        return output.toString();
    }

    /**
     * Escapes the five characters that are special inside a quoted HTML attribute; all others pass
     * through unchanged.
     */
    private static String escapeHtmlAttribute(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void generateTxtReturn(HttpServletRequest request, HttpServletResponse response, 
            String loc, Log log) throws IOException {
        // The content type falls back to plain text when none of the listed suffixes matches.
        if (loc.endsWith(Constants.HTML))
            response.setContentType(Constants.MIME_TYPE.HTML.value);
        else if (loc.endsWith(Constants.JSON))
            response.setContentType(Constants.MIME_TYPE.JSON.value);
        else if (loc.endsWith(Constants.XML))
            response.setContentType(Constants.MIME_TYPE.XML.value);
        else
            response.setContentType(Constants.MIME_TYPE.TEXT.value);
        response.getWriter().write(readFile(request, loc, log));
    }

    /**
     * For example, Util.class with message m gives oracle.upgrade.autoupgrade.rest.Util, then the
     * COLONWITHSPACE separator, then m.
     */
    public static String getMessage(Class<?> myClass, String message) {
        return myClass.getName() + Constants.COLONWITHSPACE + message;
    }
}
