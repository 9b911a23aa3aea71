/*
 * Event for a busy callee, holding an info message and source object from the constructor and an
 * address set afterwards.
 */
package com.garvovia.control.events;

import com.garvovia.control.events.base.Event;

public class UserBusyEvent implements Event {
    private String m_infoMessage;
    private Object m_source;
    /**
     * Not passed to the constructor; null until setAddress is called.
     */
    private String m_address;

    public UserBusyEvent(String infoMessage, Object source) {
        m_infoMessage = infoMessage;
        m_source = source;
    }

    public String getInfoMessage() {
        return m_infoMessage;
    }

    public Object getSource() {
        return m_source;
    }

    public String getAddress() {
        return m_address;
    }

    public void setAddress(String address) {
        m_address = address;
    }
}
