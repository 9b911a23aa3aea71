/*
 * Immutable event for a user's status change, holding address, status and source; the info message
 * is built from the address and status.
 */
package com.garvovia.control.events;

import com.garvovia.control.events.base.Event;

public class NotificationEvent implements Event {
    private String m_address;
    private String m_status;
    private Object m_source;

    public NotificationEvent(String address, String status, Object source) {
        m_address = address;
        m_status = status;
        m_source = source;
    }

    public String getInfoMessage() {
        // For example address "sip:100@host" and status "away" give "User sip:100@host changed
        // status to away".
        return String.format("User %s changed status to %s", m_address, m_status);
    }

    public String getAddress() {
        return m_address;
    }

    public String getStatus() {
        return m_status;
    }

    public Object getSource() {
        return m_source;
    }
}
