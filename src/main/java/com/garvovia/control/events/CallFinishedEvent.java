/*
 * Immutable event for a finished call, holding the info message and source object passed to the
 * constructor.
 */
package com.garvovia.control.events;

import com.garvovia.control.events.base.Event;

public class CallFinishedEvent implements Event {
    private String m_infoMessage;
    private Object m_source;

    public CallFinishedEvent(String infoMessage, Object source) {
        m_infoMessage = infoMessage;
        m_source = source;
    }

    public String getInfoMessage() {
        return m_infoMessage;
    }

    public Object getSource() {
        return m_source;
    }
}
