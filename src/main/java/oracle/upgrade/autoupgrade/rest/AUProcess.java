package oracle.upgrade.autoupgrade.rest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.rest.pojos.Env;
import oracle.upgrade.autoupgrade.rest.pojos.Task;
import oracle.upgrade.commons.helpers.BasicUtilities;
import oracle.upgrade.commons.lang.BasicLanguage;

/*
 Class starts auto upgrade when requested via http endpoint.
 */
public class AUProcess
{
    /**
     * Matched on the lowercased os.name, so any platform whose name contains "windows" counts,
     * whatever its casing.
     */
    public static final boolean IS_WINDOWS = 
        System.getProperty("os.name").toLowerCase().contains("windows");
    public static final String WINDOWS_CMD_PTH = 
            BasicUtilities.getWindowsCmd();
    public static final String WINDOWS_CMD_PAR = "/C";

    
    /**
     * Starts auto upgrade. The task config is written to config.cfg in the 
     * task's working directory and auto upgrade is run with it.
     * 
     * @param mode mode to run AU, e.g., deploy
     * @param restore_on_fail run restore on fail
     * @param task task class
     * @return Process
     * @throws IOException
     */
    public Process start(String mode, boolean restore_on_fail, Task task) 
            throws IOException
    {
        // The working directory for a task is the configured working dir plus the task ID, so each
        // task gets its own config.cfg and console.out.
        Env env = task.getEnv();
        String taskID = task.getTaskID();
        File workingDir = new File(String.join(Constants.SEPARATOR, 
                env.getWorkingDir(), taskID));
        if(!workingDir.exists())
        {
            // mkdir creates only the last level; if the configured working dir itself is missing
            // this fails and the request ends with an IOException.
            boolean successful = workingDir.mkdir();
            if(!successful)
                throw new IOException(BasicLanguage.getInstance().
                                    txt("CANNOT_USE_WORKING_DIR") + 
                                    " " + env.getWorkingDir());
        }
        
        File configFile = new File(workingDir + Constants.SEPARATOR 
                + "config.cfg");
        // Any config left from an earlier run of the same task ID is replaced, not appended to.
        if(configFile.exists())
            configFile.delete();
        
        boolean successful = configFile.createNewFile();
        if(!successful)
            throw new IOException(BasicLanguage.getInstance().
                    txt("CANNOT_CREATE_CONFIG") + " " + env.getWorkingDir());
        
        String config = task.getConfig().getConfigString();
        
        try(BufferedWriter writer = new BufferedWriter(
                new FileWriter(configFile)))
        {
            writer.write(config);
        }
        
        // build command arguments         
        List<String> cmd = new ArrayList<String>();
        // The command runs the configured JVM directly on the jar, with no shell, so each list
        // entry reaches the program as one argument.
        cmd.add(env.getJvmLocation());
        cmd.add("-jar");
        cmd.add(env.getAutoUpgradeJar());
        cmd.add("-config");
        cmd.add(configFile.getAbsolutePath());
        cmd.add("-noconsole");
        cmd.add("-mode");
        cmd.add(mode);

        // The flag is only added when requested; leaving it out lets auto upgrade use its own
        // default.
        if(restore_on_fail)
            cmd.add("-restore_on_fail");
        
        // error log
        try 
        {
            // The old console.out is removed first so the output of this run is not mixed with an
            // earlier one.
            Files.delete(Paths.get(workingDir + 
                                    Constants.SEPARATOR + "console.out"));
        }
        // ignore, e.g. if there is no previous console.out
        catch(Exception e){}
        File consoleOut = new File(workingDir + Constants.SEPARATOR + 
                "console.out");
        
        ProcessBuilder processBuilder = new ProcessBuilder();
        // stderr is merged into stdout so console.out holds both streams in the order they were
        // written.
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectOutput(consoleOut);
        processBuilder.command(cmd);
        
        Process process = processBuilder.start();
        // The process is stored on the task so later calls for this task can reach it.
        task.setProcess(process);
        return process;
    }
  
}
