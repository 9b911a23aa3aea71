/*
 * Wraps a log4j Logger so callers can log at debug level without checking for a missing logger.
 */
package com.garvovia.control;

import org.apache.log4j.Logger;

public class AppletLog {

    private Logger m_log;

    public AppletLog(Logger log) {
        m_log = log;
    }

    public void doLog(String logMsg) {
        // A null logger turns every call into a no-op.
        if(null != m_log) {
            m_log.debug(logMsg);
        }
    }


    public void doLog(String logMsg, Exception e) {
        // Only the exception's message follows the colon, and the stack trace is dropped; a null
        // message prints as "null".
        doLog(String.format("%s:%s", logMsg, e.getMessage()));
    }
}
