/*
 * Defines the GET contract that each endpoint handler implements; the servlet creates one handler
 * per request and calls it once.
 */
package oracle.upgrade.autoupgrade.rest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 Handler for GET calls
 */
public interface GetHandler
{
    public void doGet(HttpServletRequest request,  HttpServletResponse response) 
            throws ServletException, IOException;
}
