/*
 * Event carrying an info message and source object for an accepted call, plus SDP text that can be
 * set after construction.
 */
package com.garvovia.control.events;

import com.garvovia.control.events.base.Event;

public class CallAcceptedEvent implements Event {
    private String m_infoMessage;
    /**
     * The constructor does not set this; it stays null until setSdpInfo is called.
     */
    private String m_sdpInfo;
    private Object m_source;

    public CallAcceptedEvent(String infoMessage, Object source) {
        m_infoMessage = infoMessage;
        m_source = source;
    }

    public String getInfoMessage() {
        return m_infoMessage;
    }

    public Object getSource() {
        return m_source;
    }

    public String getSdpInfo() {
        return m_sdpInfo;
    }

    public void setSdpInfo(String sdpInfo) {
        m_sdpInfo = sdpInfo;
    }
}
