/*
 * Runs one external command on the executing thread and waits for it to end. The Process is kept
 * so killProcess can destroy it from another thread. After the process ends, fails to start or the
 * wait is interrupted, it is destroyed and the listener is notified. An interrupted wait still
 * counts as success.
 */
package com.garvovia.mikogo;

import com.garvovia.control.AppletLog;
import com.garvovia.control.Controller;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class RunExecutableTask extends BaseTask
{
	private static AppletLog m_log = new AppletLog(Logger.getLogger(Controller.class.getName()));
	private String[] m_commands;
	private Process m_process;
	
	public RunExecutableTask(String[] commands, TaskCompletedListener listener)
	{
		super(listener);
		m_commands = commands;
	}
	
	public void killProcess()
	{
		if (m_process != null)
        {
        	m_process.destroy();
        	m_log.doLog("Process killed");
		}
	}

	@Override
	public void run() {

		// The working directory is the first element up to its last separator. A first element
		// without a separator makes lastIndexOf return -1, and substring then throws.
		String dirPath = m_commands[0].substring(0, m_commands[0].lastIndexOf(File.separator));
		
		// the executable runs from its own directory
		File workingDirectory = new File(dirPath);
        try
        {
        	// its output goes where this JVM's goes, so a full pipe never stops it
        	m_process = new ProcessBuilder(m_commands).directory(workingDirectory)
        			.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        	m_log.doLog("Process started");
        	m_process.waitFor();     
        	m_log.doLog("Process terminated");
        	m_isSuccess = true;
        }
        
        catch (IOException e)
        {
			m_log.doLog("Could not run the executable file \"" + m_commands[0] + "\""); 
		}
        catch (InterruptedException e) {
        	m_log.doLog("Waiting for process to end has been interrupted");
        	m_isSuccess = true;
        }
        
        // destroy has no effect on a process that has already ended. After an interrupted wait, it
        // ends the process that is still running.
        killProcess();
        
        notifyListener();
	}
}
