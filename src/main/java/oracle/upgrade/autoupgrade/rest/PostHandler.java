/*
 * Defines the POST contract; the servlet uses it only for the task endpoint, through TaskHandler.
 */
package oracle.upgrade.autoupgrade.rest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 Handler for POST calls
 */
public interface PostHandler
{
    public void doPost(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException;
}
