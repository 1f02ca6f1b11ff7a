/*
 Stand-in for the plugin host's API: the path template that a request matched.
 */
package oracle.dbtools.plugin.api.routes;

public interface PathTemplateMatch {
    String name();
}
