package com.garvovia.protocol.sip;

import com.garvovia.control.Controller;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Callable whose call() blocks until setDeregistraionFinished(true) is called, then returns null;
 * an interrupt ends the wait with InterruptedException.
 */
public class DeregistrationTask implements Callable<Object>  {

	private static Logger m_log = Logger.getLogger(Controller.class.getName());
	private boolean m_deregistraionFinished = false;
	
	private Object m_registerLock = new Object();
	
	
	public boolean isDeregistraionFinished() {
		return m_deregistraionFinished;
	}

	/**
	 * Only a true value wakes the threads waiting in call(); false just clears the flag.
	 */
	public void setDeregistraionFinished(boolean deregistraionFinished) {
		m_deregistraionFinished = deregistraionFinished;
		if (m_deregistraionFinished) {
			synchronized (m_registerLock) {
				m_registerLock.notifyAll();
			}			
		}
	}	

	private static void doLog( String message ) {
		if( m_log!=null) {
			m_log.debug(message);
		}
	}
	
	private static void doLog(String message, Exception e) {
		doLog(String.format("%s:%s",message, e.getMessage()));
	}

	@Override
	public Object call() throws Exception {
		doLog("waiting for deregistration to complete");
		// The flag is checked under the lock so a notification cannot slip in before wait()
		synchronized (m_registerLock) {
			// The loop re-checks the flag after each wakeup, so a spurious wakeup goes back to
			// waiting.
			while( !m_deregistraionFinished ) {
				try {
					m_registerLock.wait();
				} catch (InterruptedException e) {
					// We were interrupted: the task is cancelled or its executor shut down
					doLog("Waiting was interrupted");
					throw e;
				}				
			}
		}
		doLog("deregistration has been completed");
		return null;

	}	

}
