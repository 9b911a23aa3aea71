/*
 * Immutable event holding the info message and source object for a canceled call, both returned
 * exactly as given.
 */
package com.garvovia.control.events;

import com.garvovia.control.events.base.Event;

public class CallCanceledEvent implements Event {
    private String m_infoMessage;
    private Object m_source;

    public CallCanceledEvent(String infoMessage, Object source) {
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
