/*
 * On Windows, runs where.exe to locate cmd.exe and returns the first line it prints; on any other
 * system returns an empty string. If the lookup exits nonzero or throws, the result is "CMD.EXE "
 * followed by that line or the exception message.
 */
package oracle.upgrade.commons.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class BasicUtilities {

    public static String getWindowsCmd(){
        String retValue = "";
        int exitValue=0;
        if (!System.getProperty("os.name").toLowerCase().contains("windows")){
            return retValue;
        }
        try {
            String[] cmdArray = {"where.exe", "cmd.exe"};
            Process pr = Runtime.getRuntime().exec(cmdArray, null);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
                // Only the first output line is kept, even if where.exe prints several matches.
                retValue = br.readLine();
                exitValue = pr.waitFor();
                pr.destroy();
            } catch (IOException ex) {
                exitValue = 1;
                retValue = ex.getMessage();
            }
        } catch (Exception e) {
            exitValue = 1;
            retValue = e.getMessage();
        } finally {
            // The finally block sees the exit value set on every path, so both failure paths get
            // the same prefix.
            if (exitValue != 0) {
                retValue  = "CMD.EXE "+retValue;
            }
        }

        return retValue;
    }
}
