/*
 Stand-in for the plugin host's API: tells which path template a request matched.
 */
package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

public interface PathTemplates {
    PathTemplateMatch matchedTemplate(HttpServletRequest request);
}
