/*
 * Routes REST calls under /autoupgrade to per-endpoint handlers inside the ORDS plugin framework,
 * with settings injected from AutoUpgradeSettings. service first applies the optional role check,
 * then the base servlet dispatches to doGet or doPost. Both verify that the API is enabled, build
 * a fresh Env from the configured locations, and pick a handler from the matched path template's
 * name. Each request gets new handler objects, so no request state is shared between calls apart
 * from the injected settings and the static language bundle.
 */
package oracle.upgrade.autoupgrade.rest;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.upgrade.autoupgrade.rest.pojos.Env;
import oracle.upgrade.commons.lang.BasicLanguage;

/*
 A servlet dispatcher to handle calls to /autoupgrade
 */
@Dispatches({
    // The template names must equal the Commands constant names exactly, because the handlers are
    // chosen with Commands.valueOf(name); renaming one here without renaming the enum constant
    // makes valueOf throw IllegalArgumentException.
    @PathTemplate(name="TASK",
            value="/autoupgrade/task",
            pagination = PaginationStrategy.NOT_PAGINATED,
            methods = {"GET", "POST"}),
    @PathTemplate(name="TASKS",
            value="/autoupgrade/tasks",
            pagination = PaginationStrategy.NOT_PAGINATED,
            methods = "GET"),
    @PathTemplate(name="CONSOLE",
            value="/autoupgrade/console",
            pagination = PaginationStrategy.NOT_PAGINATED,
            methods = "GET"),
    @PathTemplate(name="LOG",
            value="/autoupgrade/log",
            pagination = PaginationStrategy.NOT_PAGINATED,
            methods = "GET"),
    @PathTemplate(name="PROGRESS",
            value="/autoupgrade/progress",
            pagination = PaginationStrategy.NOT_PAGINATED,
            methods = "GET"),
    @PathTemplate(name="STATUS",
            value="/autoupgrade/status",
            pagination = PaginationStrategy.NOT_PAGINATED,
            methods = "GET")
})
@Provides(HttpServlet.class)
public class AutoUpgradeServlet extends HttpServlet {
    
    private final Log log;
    private final PathTemplates pathTemplates;
    
    // lang
    protected final static BasicLanguage lang = 
            BasicLanguage.getInstance().
            addResource(Constants.REST_API_LANG_TEXT).populate();
    
    // settings
    private final boolean enabled;
    private final String auLocation;
    private final String logLocation;
    private final String jvmLocation;
    private final boolean isAuth;
    
    // Each @Named key comes from AutoUpgradeSettings, so the injected values are the configured
    // settings, or their defaults: disabled, empty locations and authentication on.
    @Inject
    public AutoUpgradeServlet(Log log, PathTemplates pathTemplates, 
            @Named(AutoUpgradeSettings.ENABLED) boolean enabled,
            @Named(AutoUpgradeSettings.AULOCATION) String auLocation,
            @Named(AutoUpgradeSettings.LOGLOCATION) String logLocation,
            @Named(AutoUpgradeSettings.JVMLOCATION) String jvmLocation,
            @Named(AutoUpgradeSettings.ORDSAUTH) boolean isAuth){
        this.log = log;
        this.pathTemplates = pathTemplates;
        this.enabled = enabled;
        this.auLocation = auLocation;
        this.logLocation = logLocation;
        this.jvmLocation = jvmLocation;
        this.isAuth = isAuth;
    } 

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException {
        
        PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);

        // The log entry is written before the enabled check, so requests to a disabled API are
        // still logged.
        log.info(Util.getMessage(this.getClass(), lang.entxt("SERVLET_INFO") 
                + uriTemplate.name()));
        
        if(!checkEnabled(resp))
            return;
        
        // The servlet treats a null Env as a failed settings check and returns without writing
        // anything further itself.
        Env env = checkSettings(resp, auLocation, logLocation, jvmLocation, 
                log);
        if(env == null)
            return;
        
        // initialize 
        GetHandler getHandler;
        
        // TASKS has no case of its own and reaches TasksHandler through default; TASK is served by
        // TaskHandler, the only GET handler that receives the Env.
        switch(Commands.valueOf(uriTemplate.name()))
        {
            case CONSOLE:
                getHandler = new ConsoleHandler(log);
                break;
            case TASK:
                getHandler = new TaskHandler(log, env);
                break;
            case LOG:
                getHandler = new LogHandler(log);
                break;
             case PROGRESS:
                getHandler = new ProgressHandler(log);
                break;
            case STATUS:
                getHandler = new StatusHandler(log);
                break;
            default:
                getHandler = new TasksHandler(log);
        }
        
        getHandler.doGet(req, resp);
    }

    /*
    Rejects the request if authentication is on and the user lacks the
    AutoUpgrade Administrator role
    */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) 
        throws ServletException, IOException
    {
        // This runs before doGet and doPost, so one check covers every method; with authentication
        // off, any caller reaches the handlers.
        if(isAuth && !req.isUserInRole("AutoUpgrade Administrator"))
        {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                                lang.entxt("AUTH_1"));
            return;
        }
        // Only requests that pass the role check reach the base dispatch.
        super.service(req, resp); 
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException {
        
        PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
        
        log.info(Util.getMessage(this.getClass(), 
                lang.entxt("SERVLET_INFO") + uriTemplate.name()));
        
        if(!checkEnabled(resp))
            return;
        
        Env env = checkSettings(resp, auLocation, logLocation, jvmLocation, 
                log);
        if(env == null)
            return;
        
        PostHandler postHandler;
        
        // TASK is the only template declared with POST in the dispatch annotation, and it is the
        // only one given a handler here.
        switch(Commands.valueOf(uriTemplate.name()))
        {
            case TASK:
                postHandler = new TaskHandler(log, env);
                postHandler.doPost(req, resp);
                break;
            default:
        }
    }
    
    /**
     * Checks if AutoUpgrade API is enabled
     * @param resp http response to be returned to requester
     * @return enabled
     */
    private boolean checkEnabled(HttpServletResponse resp)
    {
        // When disabled, the reply is a JSON object such as {"status":"failed","message":<disabled
        // text>}, and false tells the caller to stop.
        if(!enabled)
        {
            // build json status and write json to response object 
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add(Constants.STATUS, Constants.FAILED);
            builder.add(Constants.MESSAGE, lang.entxt("AUTOUPGRADE_IS_DISABLED"));
            Util.writeJson2Response(resp, builder.build(), log);
        }
        
        return enabled;
    }
    
    /**
     * Checks Autoupgrade API settings
     * @param resp http response to be returned to requester
     * @param auLocation location of autoupgrade jar
     * @param logLocation location where to store log and restore procedure
     * @param jvmLocation location of the jvm
     * @return Env class
     */
     private Env checkSettings(HttpServletResponse resp, String auLocation, 
            String logLocation, String jvmLocation, Log log)
     {
        // A new Env is built on every call, so changes to the files at these locations are seen on
        // the next request.
        return new Env().initialize(resp, auLocation, logLocation, 
                jvmLocation, log);
     }
}
