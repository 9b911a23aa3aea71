/*
 * Event carrying only an info message; getSource always returns null.
 */
package com.garvovia.control.events;

import com.garvovia.control.events.base.Event;

public class InfoEvent implements Event {
    private String m_infoMessage;

    public InfoEvent(String infoMessage) {
        m_infoMessage = infoMessage;
    }

    public String getInfoMessage() {
        return m_infoMessage;
    }

    public Object getSource() {
        return null;
    }
}
