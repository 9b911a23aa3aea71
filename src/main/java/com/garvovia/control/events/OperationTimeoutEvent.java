/*
 * Event for an operation that timed out, holding an info message, the request text and a source
 * object; only the request can be replaced after construction.
 */
package com.garvovia.control.events;

import com.garvovia.control.events.base.Event;

public class OperationTimeoutEvent implements Event {
    private String m_infoMessage;
    /**
     * Set by the constructor and replaceable through setRequest; stored as plain text.
     */
    private String m_request;
    private Object m_source;

    public OperationTimeoutEvent(String infoMessage, String request, Object source) {
        m_infoMessage = infoMessage;
        m_request = request;
        m_source = source;
    }

    public String getInfoMessage() {
        return m_infoMessage;
    }

    public String getRequest() {
        return m_request;
    }

    public void setRequest(String request) {
        m_request = request;
    }

    public Object getSource() {
        return m_source;
    }
}
