/*
 * Mutable message event that starts empty and is filled in through setters: participant id,
 * privacy flag and message text.
 */
package com.garvovia.control.events;

import com.garvovia.control.events.base.Event;

public class IncomingMessageEvent implements Event {
    /**
     * Starts false, so a message is not private unless setIsPrivate(true) is called.
     */
    private boolean m_isPrivate;
    private String m_participantId;
    private String m_messageText;

    public void setParticipantId(String pid) {
        m_participantId = pid;
    }

    public String getParticipantId() {
        return m_participantId;
    }

    public boolean isPrivate() {
        return m_isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        m_isPrivate = isPrivate;
    }

    public void setMessageText(String messageText) {
        m_messageText = messageText;
    }

    public String getMessageText() {
        return m_messageText;
    }

    @Override
    public String getInfoMessage() {
        // This event has neither an info message nor a source; callers get null from both Event
        // methods and have to read the text and participant id instead.
        return null;
    }

    @Override
    public Object getSource() {
        return null;
    }
}
