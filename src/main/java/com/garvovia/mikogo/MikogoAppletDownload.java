/*
 * Downloads, unpacks, checks and runs a meeting executable, and ends it with a separate stopper
 * executable. startMeeting stops any earlier meeting and derives paths and commands from the
 * argument arrays. It then queues a DownloadTask, or runs the meeting at once if the pack and all
 * four executables and signature files are already present. Finished tasks come back through
 * taskCompleted: a finished download is unzipped and the meeting started after a signature check,
 * and the end of the current meeting process stops the meeting. The synchronized public methods
 * guard the running and downloading flags that decide what stopping does, and a Reporter, if set,
 * is told whenever a meeting ends.
 */
package com.garvovia.mikogo;

import com.garvovia.control.AppletLog;
import com.garvovia.control.Controller;
import com.garvovia.control.Reporter;
import com.garvovia.security.IWCertUtils;
import com.garvovia.shared.utilities.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class MikogoAppletDownload implements TaskCompletedListener
{	
	private static AppletLog m_log = new AppletLog(Logger.getLogger(Controller.class.getName()));
	
	private String		m_conferenceDownloadUrl;
	private String		m_conferenceFileName;
	private String		m_conferenceLocalPath;
	private String		m_conferenceLocalPathAndName;
	private String		m_meetingSignaturePathAndName;
	private String		m_stopperSignaturePathAndName;
	/**
	 * Exact byte length the local pack must have before its download can be skipped.
	 */
	private long		m_conferenceRequiredFileSize;
	private String		m_meetingLocalPathAndName;
	private String		m_stopperLocalPathAndName;
	private static final String m_meetingFileName = "meeting.exe";
	private static final String m_stopperFileName = "stopper.exe";
	private static final String m_meetingSigName = "meetingsig.dat";
	private static final String m_stopperSigName = "stoppersig.dat";
	/**
	 * Meeting process arguments: the executable path, the encoded session and user, two values
	 * passed through unchanged, and a sixth entry of two quote characters when creating a session.
	 */
	private String[] m_meeting_command;
	private String[] m_stopper_command;
	
	private String		m_session = "";
	private String		m_user = "";
	private String		m_createOrJoin = "";

	private Reporter m_reporter;
	/**
	 * Volatile so isMeetingRunning can read the current value without taking the lock.
	 */
	private volatile boolean m_bMeetingIsRunning = false;
	/**
	 * True from queuing the download until taskCompleted takes its result or stopMeeting abandons
	 * it. A download that finishes while this is false is ignored.
	 */
	private volatile boolean m_bDownloadingConferencePack = false;
		
	/**
	 * The task of the most recently started process. taskCompleted stops the meeting only when
	 * this very task ends, so clearing it makes a later end of that process have no effect.
	 */
	private RunExecutableTask m_meetingTask;
	private ExecutorService m_meetingExecutorService;
	private ExecutorService m_stopperExecutorService;
	
	private void logParameters(String sCategory, String[] args)
	{
		for (int i = 0; i<args.length;i++)
		{
			m_log.doLog(String.format("%s params %d: %s",sCategory,  i, args[i]));
		}
	}
	
	/**
	 * Checks the three argument arrays and fills every path and command field. It returns false at
	 * the first problem, possibly leaving some fields already set. downloaderArgs holds the URL, a
	 * directory below the temp directory, the pack file name and the required size. A size that is
	 * not a number throws NumberFormatException out of this method.
	 */
	private boolean initialize(String [] downloaderArgs, String [] stopperArgs, String [] meetingArgs)
	{
				
		if ((downloaderArgs == null) || (downloaderArgs .length != 4))
		{
			m_log.doLog(String.format("Invalid meeting parameters - meeting part"));
		    return false;
		}
		
		logParameters("Conference params", downloaderArgs);
		
		m_conferenceDownloadUrl = downloaderArgs[0];
		m_conferenceLocalPath = createPath(downloaderArgs[1]);
		if (m_conferenceLocalPath == null)
		{
			m_log.doLog(String.format("Invalid meeting parameters - download directory"));
			return false;
		}
		m_conferenceFileName = downloaderArgs[2];
		m_conferenceRequiredFileSize = Long.parseLong(new String(downloaderArgs[3]));
		m_conferenceLocalPathAndName = m_conferenceLocalPath + m_conferenceFileName; 
		// Rejects a pack name that leads out of the download directory, such as "../x.zip".
		if (!isInsideDirectory(m_conferenceLocalPath, m_conferenceLocalPathAndName))
		{
			m_log.doLog(String.format("Invalid meeting parameters - file name"));
			return false;
		}
		m_meetingSignaturePathAndName = m_conferenceLocalPath + m_meetingSigName;
		m_stopperSignaturePathAndName = m_conferenceLocalPath + m_stopperSigName;
		m_meetingLocalPathAndName = m_conferenceLocalPath + m_meetingFileName;
		m_stopperLocalPathAndName = m_conferenceLocalPath + m_stopperFileName;
		
		logParameters("Stopper", stopperArgs);
		
		// meetingArgs must have four or five entries; only the fifth decides whether to join or
		// create.
		if ((meetingArgs == null)||((meetingArgs.length != 4)&(meetingArgs.length != 5)))
		{
			m_log.doLog(String.format("Invalid meeting parameters - other part"));
			return false;
		}
		
		m_session = encodeEXEParam(meetingArgs[0]);
		m_user = encodeEXEParam(meetingArgs[1]);
		
		m_createOrJoin = "";
		if (meetingArgs.length ==5)
		{
			m_createOrJoin = meetingArgs[4];
		}
		
		m_log.doLog(String.format("Deciding session %s", m_createOrJoin));
		
		// Only "join", in any letter case, gives a five-entry command. A missing fifth argument or
		// any other word creates a session.
		if (m_createOrJoin.equalsIgnoreCase("join"))
		{
		    m_log.doLog(String.format("Joining session"));
			m_meeting_command = new String[5];
		}
		else
		{
		    m_log.doLog(String.format("Creating session"));
			m_meeting_command = new String[6];
			m_meeting_command[5] = "\"\"";
		}
		
		m_meeting_command[0] = m_meetingLocalPathAndName;
		m_meeting_command[1] = m_session;
		m_meeting_command[2] = m_user;
		m_meeting_command[3] = meetingArgs[2];
		m_meeting_command[4] = meetingArgs[3];
		logParameters("meeting command", m_meeting_command);
		
		m_stopper_command = new String[2];
		m_stopper_command[0] = m_stopperLocalPathAndName;
		// The stopper's only argument is the meeting executable's bare file name.
		m_stopper_command[1] = m_meetingFileName;
		logParameters("stopper command", m_stopper_command);
			
		return true;
	}
	
	/**
	 * Everything runs under this object's lock, so a stop and a start cannot interleave with
	 * taskCompleted.
	 */
	public synchronized void startMeeting(String [] downloaderArgs, String [] stopperArgs, String [] meetingArgs)
	{
		stopMeeting();
		if (m_bMeetingIsRunning) {
		    return;
		}
		
		if (!initialize(downloaderArgs, stopperArgs, meetingArgs)) {
		    return;
		}
		
		m_bMeetingIsRunning = true;
		// New single-thread executors for each meeting are needed because stopMeeting shuts the
		// previous ones down and a shut-down executor accepts no more tasks.
		m_meetingExecutorService = Executors.newSingleThreadExecutor();
		m_stopperExecutorService = Executors.newSingleThreadExecutor();
		
		//determine, if you need to download the files at all
		if (conferenceDownloadNeeded())
		{
			DownloadConferencePack();
		}
		else
		{
			runMeetingProcess();
		}
	}
	
	public synchronized void stopMeeting()
	{
		stopMeeting(true);
	}
	
	/**
	 * While a download is in flight, its result is abandoned. Otherwise the stopper executable is
	 * queued to end the meeting process. taskCompleted passes false after the meeting process has
	 * ended on its own.
	 */
	public synchronized void stopMeeting(boolean destroyProcess)
	{
		if (m_bMeetingIsRunning)
		{
			if (m_bDownloadingConferencePack)
			{
				m_bDownloadingConferencePack = false; // the pack still coming in is not run
				if (destroyProcess) {
					destroyMikogoProcess();
				}
            }
            else
            {
            	// The stopper is submitted before its executor is shut down below. shutdown still
            	// runs tasks that are already queued, so the stopper does run.
            	runStopperProcess();
            }
			if (m_meetingExecutorService != null)
			{
				m_meetingExecutorService.shutdown();
			}
			if (m_stopperExecutorService != null)
			{
				m_stopperExecutorService.shutdown();
			}
			
			m_bMeetingIsRunning = false;
			m_meetingTask = null; // a process of this meeting that ends later ends no other one
			
			reportMikogoEnded();
		}
	}
	
	/**
	 * Hex-encodes each UTF-16 char, writing the high byte only when it changes, each time prefixed
	 * by "-". Assuming byte2hexString gives two digits per byte, "ab" followed by char 0x0101
	 * becomes "-006162-0101". Null or empty gives "".
	 */
	private String encodeEXEParam(String param)
	{
		if ((param == null)|| (param.length()==0)) return "";
		
		char[] paramArray = param.toCharArray();
		String paramEnc = "";
		int currentHighByte = -1;
		
		// each run of characters sharing a high byte is prefixed with "-" and that byte in hex
		for (int ci:paramArray)
		{
			int cHigh=(ci>>8)&0xFF;
			int cLow=ci&0xFF;
			
			if (cHigh!=currentHighByte)
			{
				currentHighByte = cHigh;
				paramEnc = paramEnc+"-";
				paramEnc += StringUtils.byte2hexString(cHigh);
			}
			
			paramEnc += StringUtils.byte2hexString(cLow);
		}
		
		return paramEnc;
	}
	
	public  void initializeReporter(Reporter reporter)
	{
		m_reporter = reporter;
	}
	
	private void reportMikogoEnded()
	{
		if (m_reporter != null)
		{
			m_reporter.mikogoStopped();
		}
		
	}
	
	/**
	 * The download runs on the meeting executor, so the meeting process queued after it on that
	 * executor cannot start before it.
	 */
	private void DownloadConferencePack()
	{
		m_bDownloadingConferencePack = true;
		m_meetingExecutorService.execute(new DownloadTask(m_conferenceDownloadUrl, m_conferenceLocalPathAndName, this));
	}
	
	/**
	 * Called on executor threads when a task ends; synchronized so it sees and changes the flags
	 * consistently with stop and start.
	 */
	public synchronized void taskCompleted(BaseTask task) {
		if( task instanceof DownloadTask)
		{
			// The flag is false if stopMeeting ran during the download, and then the pack is not
			// unpacked or run.
			if (m_bDownloadingConferencePack) {
				m_bDownloadingConferencePack = false;	
				m_log.doLog("Conference pack download task ended");
				try
				{
					IWCertUtils.unzipFile(m_conferenceLocalPathAndName, m_conferenceLocalPath);
					m_log.doLog(String.format("File: %s unzipped into %s",m_conferenceLocalPathAndName, m_conferenceLocalPath));				
				}
				catch (Exception ex)
				{
					// An unzip failure is only logged. The signature check in runMeetingProcess
					// then decides whether anything runs.
					m_log.doLog(String.format("Cannot unzip filename: %s into %s",m_conferenceLocalPathAndName, m_conferenceLocalPath));
				}
	            runMeetingProcess();
			}
		}
		else{
			// Stopper tasks and tasks from earlier meetings are ignored, because stopMeeting
			// clears m_meetingTask.
			if( task == m_meetingTask){
				m_log.doLog("Meeting RunExecutable task ended");
				stopMeeting(false);
			}
		}
	}
	
	public boolean isMeetingRunning() {
	    return m_bMeetingIsRunning;
	}

	/**
	 * Returns the submitted task so taskCompleted can compare against it later, or null when there
	 * is no executor.
	 */
	private RunExecutableTask runProcess (ExecutorService service, String[] params) {
		RunExecutableTask task = null;
	    if (service != null) {
	        m_log.doLog("Starting process");
	        service.execute(task = new RunExecutableTask(params, this));
	    }
	    else {
	        m_log.doLog("Cannot call process");
	    }
	    return task;
	}
	
	/**
	 * A bad or missing signature undoes the start much as stopMeeting does, but without running
	 * the stopper.
	 */
	private void runMeetingProcess()
	{
		if (this.isCorrectlySigned(m_meetingLocalPathAndName, m_meetingSignaturePathAndName))
		{
			m_log.doLog(String.format("Running: %s, CORRRECTLY SIGNED by: %s",m_meetingLocalPathAndName, m_meetingSignaturePathAndName));		
			m_meetingTask = runProcess(m_meetingExecutorService, m_meeting_command);
		}
		else
		{
			m_log.doLog(String.format("Cannot run: %s, NOT SIGNED by: %s",m_meetingLocalPathAndName, m_meetingSignaturePathAndName));
			m_bMeetingIsRunning = false;
			m_meetingExecutorService.shutdown();
			m_stopperExecutorService.shutdown();
			reportMikogoEnded();
		}		
	}
	
	/**
	 * Any exception from the check counts as not signed.
	 */
	private boolean isCorrectlySigned(String fileName, String signatureFileName)
	{
		boolean ret = false;
		try
		{
			ret = IWCertUtils.checkSignature(fileName, signatureFileName);			
		}
		catch (Exception ex)
		{
			m_log.doLog(String.format("Cannot verify signature of the file: %s, signature file: %s",fileName, signatureFileName));			
		}
		
		return ret;
	}
	
	private void runStopperProcess()
	{
		if (this.isCorrectlySigned(m_stopperLocalPathAndName, m_stopperSignaturePathAndName))
		{
			m_log.doLog(String.format("Running: %s, CORRRECTLY SIGNED by: %s",m_stopperLocalPathAndName, m_stopperSignaturePathAndName));
			// stopMeeting sets m_meetingTask to null right after this call, so the stopper's own
			// end does not trigger another stop.
			m_meetingTask = runProcess(m_stopperExecutorService, m_stopper_command);
		}
		else
		{
			m_log.doLog(String.format("Cannot run: %s, NOT CORRECTLY SIGNED by: %s",m_stopperLocalPathAndName, m_stopperSignaturePathAndName));
		}
	}
	
	private void destroyMikogoProcess()
	{
		if (m_meetingTask != null)
		{
			m_log.doLog("Destroying mikogo process");
			m_meetingTask.killProcess();
		}
	}

	private String getTempDirectory() {
		return endPathWithSeparator(System.getProperty("java.io.tmpdir"));
	}
	
	/**
	 * Appends the platform separator unless the path already ends with it. Null or empty input is
	 * returned unchanged.
	 */
	private String endPathWithSeparator(String path) {
		if ((path!=null) && (path.length()>0))
		{
			if (!path.endsWith(File.separator))
			{
				path = String.format("%s%s", path,File.separator);
			}
		}
		
		return path;
	}
	
	/**
	 * Resolves downloadDir below the JVM temp directory, for example "/tmp/" plus "conf" gives
	 * "/tmp/conf/". It returns null if the result lies outside the temp directory, creates the
	 * directory if it is missing, and returns its absolute path ending in a separator. A failed
	 * mkdirs is only logged, and the path is still returned.
	 */
	private String createPath(String downloadDir)
	{
		String userTempDir = getTempDirectory();
		File file = new File(userTempDir + downloadDir);
		if (!isInsideDirectory(userTempDir, file.getPath()))
		{
			m_log.doLog(String.format("ERROR download path: %s is outside of %s", file.getPath(), userTempDir));
			return null;
		}
		String fulldownloadPath = endPathWithSeparator(file.getAbsolutePath());
		
		file = new File(fulldownloadPath);
		if (!file.exists())
		{
			if (file.mkdirs())
			{
			    m_log.doLog(String.format("Full download path: %s created",fulldownloadPath));
			}
			else
			{
				m_log.doLog(String.format("ERROR in creating the full download path: %s",fulldownloadPath));
			}
	    }
		else
		{
			m_log.doLog(String.format("Full download path: %s already exists",fulldownloadPath));
		}
		
		return fulldownloadPath;		
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator is added to the base so that
	 * "/tmp/conf2" does not count as inside "/tmp/conf". An I/O error counts as outside.
	 */
	private boolean isInsideDirectory(String baseDir, String path)
	{
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(endPathWithSeparator(base));
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * A download is needed unless the pack exists with exactly the required size and all four
	 * executable and signature files exist. A missing pack counts as the wrong size, and a
	 * 999-byte pack where 1000 bytes are required also forces a download.
	 */
	private boolean conferenceDownloadNeeded()
	{
		boolean bSizeOK = false;
		boolean bAllFilesExist = false;
		
		m_log.doLog(String.format("Checking conference size."));
		
		File localFile = new File(m_conferenceLocalPathAndName);
		if (localFile.exists())
		{
			long actualSize = localFile.length();
			m_log.doLog(String.format("Local file: %s, required size = %s, actual size = %s", m_conferenceLocalPathAndName, m_conferenceRequiredFileSize, actualSize));		
		    bSizeOK = (actualSize == m_conferenceRequiredFileSize);
		}
		//just for sure, check all the files (executables, signatures)
		bAllFilesExist = fileExists(m_meetingLocalPathAndName) && fileExists(m_stopperLocalPathAndName) && fileExists(m_meetingSignaturePathAndName) && fileExists(m_stopperSignaturePathAndName);
		
		//if true, needed, false not needed
		return (!bSizeOK)|(!bAllFilesExist);
	}
	
	private boolean fileExists(String fileName)
	{
		boolean ret = new File(fileName).exists();
		m_log.doLog(String.format("Checking file existance: %s, exists = %s", fileName, ret));
		return ret;
	}
}
