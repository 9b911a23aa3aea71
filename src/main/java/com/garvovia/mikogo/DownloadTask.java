/*
 * Copies the body of a URL into a local file on whatever thread runs the task, logging progress
 * and errors. m_isSuccess becomes true only after every byte has been written. Both streams are
 * then closed and the listener is notified whether or not the copy worked, so the listener has to
 * check IsSuccess itself.
 */
package com.garvovia.mikogo;

import com.garvovia.control.AppletLog;
import com.garvovia.control.Controller;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class DownloadTask extends BaseTask
{
	private static AppletLog m_log = new AppletLog(Logger.getLogger(Controller.class.getName()));
	private String m_url;
	private String m_localPath;
	
	public DownloadTask(String url, String localPath, TaskCompletedListener listener)
	{
		super(listener);
		m_url = url;
		m_localPath = localPath;
	}
		
	public void run()
	{	
		BufferedInputStream in = null;
	    FileOutputStream fout = null;
	        
	    try 
	    {
	    	m_log.doLog(String.format("Starting the download: %s to %s", m_url, m_localPath));
	            	
	    	URL url = new URL(m_url);
	    	
	    	URLConnection urlConn = url.openConnection();//connect	    	    	
	    	// Turning caches off makes the connection fetch the resource again instead of reusing
	    	// a cached copy.
	    	urlConn.setUseCaches(false);	
	    	m_log.doLog(String.format("UseCaches set to false."));
	    	in = new BufferedInputStream(urlConn.getInputStream());
	        	    	
	    	fout = new FileOutputStream(m_localPath);

	    	final int bufferSize = 32*1024;
	    	byte[] buffer = new byte[bufferSize];
            int count;
            
            // Each read returns up to 32 KiB, or -1 at the end. Only count bytes are written
            // because the last read usually fills the buffer only in part.
            while ((count=in.read(buffer,0,bufferSize)) != -1)
            {
                fout.write(buffer, 0, count);
            }        	
            m_log.doLog("Download completed");	    	
	        m_isSuccess = true;
	                
	    }
	    catch (IOException e)
	    {
	    	m_log.doLog(String.format("Unable to download file, %s", e.getMessage()));
	    }
	        
	    finally
	    {
	    	if (in != null)
	        {
	        	try
	            {
	                in.close();
	                in = null;
	            }
	        	catch (IOException e)
	            {
	                m_log.doLog(String.format("Unable to close stream %s", e.getMessage()));
	            }
	        }
	        
	        if (fout != null)
	        {
	        	try
	            {
	                fout.close();
	                fout = null;
	            }
	            catch (IOException e)
	            {
	                m_log.doLog(String.format("Unable to close stream %s", e.getMessage()));
	            }
	    	}	                
	    }        
	    // Reached after a success and after a caught IOException alike, so the listener hears
	    // about every finished attempt.
	    notifyListener();
	}
}
