/*
 * Registration state event holding an info message, registrar and state. The registrar and state
 * can be replaced later, and an expiry value is set separately.
 */
package com.garvovia.control.events;

import com.garvovia.control.events.base.Event;

public class RegistrationEvent implements Event {
    private String m_infoMessage;
    /**
     * Neither the constructor nor any setter assigns this, so getSource always returns null.
     */
    private Object m_source;
    private String m_state;
    private String m_registrar;
    /**
     * Starts at -1 and stays -1 until setExpires is called, so -1 marks an expiry that was never
     * given.
     */
    private int m_expires = -1;

    public RegistrationEvent(String infoMessage, String registrar, String state) {
        m_infoMessage = infoMessage;
        m_registrar = registrar;
        m_state = state;
    }

    public String getInfoMessage() {
        return m_infoMessage;
    }

    public Object getSource() {
        return m_source;
    }

    public String getState() {
        return m_state;
    }

    public String getRegistrar() {
        return m_registrar;
    }

    public void setRegistrar(String registrar) {
        m_registrar = registrar;
    }

    public int getExpires() {
        return m_expires;
    }

    public void setExpires(int expires) {
        m_expires = expires;
    }

    public void setState(String state) {
        m_state = state;
    }
}
