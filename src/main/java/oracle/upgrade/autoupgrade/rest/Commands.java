/*
 * Lists the endpoints; each constant name matches a servlet template name and holds its lower-case
 * path segment.
 */
package oracle.upgrade.autoupgrade.rest;

/*
 AutoUpgrade commands
 */
public enum Commands
{
    TASK("task"), 
    TASKS("tasks"), 
    CONSOLE("console"), 
    LOG("log"), 
    PROGRESS("progress"), 
    STATUS("status");

    private String val;
    Commands(String val){this.val=val;}  

    public String getVal(){ return val; }
}
