/*
 * Holds the string constants the handlers share: JSON field names and status values, log type
 * names, file suffixes and file paths under an AutoUpgrade log directory. The path constants are
 * built with the platform separator and start with it, so a handler appends them directly to a log
 * directory string that has no trailing separator. The private constructor prevents instantiation,
 * leaving only static access.
 */
package oracle.upgrade.autoupgrade.rest;

/*
 Final string constants
 */
public class Constants {
    
    /**
     * The value field holds the content type string that handlers pass to setContentType.
     */
    enum MIME_TYPE {
      HTML("text/html"),
      JSON("application/json"), 
      TEXT("text/plain"), 
      XML("application/xml");

        public final String value;
      
      private MIME_TYPE(String value) {
        this.value = value;
      }
    }
    
    /**
     * Taken from the running JVM, so the paths below use "\" on Windows and "/" elsewhere.
     */
    public final static String SEPARATOR = 
            System.getProperty("file.separator");
    public final static String REST_API_LANG_TEXT = 
            "/resources/rest_api/lang/text";
    
    // string values
    public final static String AU_TASKS = "autoupgrade_tasks";
    public final static String TASKS = "tasks";
    public final static String TOTAL_TASKS = "total_tasks";
    public final static String SUCCESSFUL = "successful";
    public final static String SUBMITTED = "submitted";
    public final static String FINISHED = "finished";
    public final static String FAILED = "failed";
    public final static String BAD_REQUEST = "Bad Request";

    public final static String GLOBAL = "global";
    public final static String JOBS = "jobs";
    public final static String SID = "sid";
    public final static String SOURCE_HOME = "source_home";

    public final static String NEW_LINE = System.lineSeparator();
    public final static String COLONWITHSPACE = " : ";
    public final static String DOT = ".";
    public final static String EQUAL = "=";
    public final static String AUTO_LOG_DIR = "autoupg_log_dir";
    public final static String MODE = "mode";
    public final static String RESTORE_ON_FAIL = "restore_on_fail";
    public final static String CONFIG = "config";
    
    public final static String TASK = "task";
    public final static String LINK = "link";
    public final static String CONSOLE = "console";
    public final static String STATUS = "status";
    public final static String AUSTATUS = "autoupgrade_status";
    public final static String TASKID = "taskid";
    public final static String MESSAGE = "message";
    public final static String RESTORATION =  "restoration";
    public final static String PROGRESS = "autoupgrade_progress";
    public final static String JVM = "jvm";
    public final static String AUTOUPGRADEJAR = "autoupgrade";
    public final static String WORKINGDIR = "working_dir";
    
    public final static String LOGS = "logs";
    public final static String LOGFILE = "filename";
    public final static String AUTOLOG = "autolog";
    public final static String ERRLOG = "errlog";
    public final static String USERLOG = "userlog";
    /**
     * LOG, XML, JSON and HTML are also used as file name suffixes, compared without the dot, when
     * listing log files.
     */
    public final static String LOG = "log";
    public final static String XML = "xml";
    public final static String JSON = "json";
    public final static String HTML = "html";

    public final static String EMPTYSTR = "";
    
    // constant paths
    private static final String LOGPATH = 
            String.join(SEPARATOR, "", "cfgtoollogs", "upgrade", "auto");
    public final static String AUTOLOGFILE = 
            String.join(SEPARATOR, LOGPATH, "autoupgrade.log");
    public final static String ERRLOGFILE = 
            String.join(SEPARATOR, LOGPATH, "autoupgrade_err.log");
    public final static String USERLOGFILE = 
            String.join(SEPARATOR, LOGPATH, "autoupgrade_user.log");
    private static final String STATUSPATH = 
            String.join(SEPARATOR, LOGPATH, "status");

    /**
     * Resolves to "/cfgtoollogs/upgrade/auto/status/progress.json" on Unix.
     */
    public final static String PROGRESSFILE = 
            String.join(SEPARATOR, STATUSPATH, "progress.json");
    public final static String STATUSFILE = 
            String.join(SEPARATOR, STATUSPATH, "status.json");
    
    private Constants() {}
}
