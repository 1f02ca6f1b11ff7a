/*
 Stand-in for the plugin host's API: the log that the host hands to a plugin.
 */
package oracle.dbtools.plugin.api.logging;

public interface Log {
    void info(String message);
}
