/*
 * Event announcing a received video stream. The info message and source are fixed at construction,
 * while the AWT component that shows the video, its width and its height are set afterwards.
 */
package com.garvovia.control.events;

import com.garvovia.control.events.base.Event;

import java.awt.Component;

public class VideoStreamReceivedEvent implements Event {
    /**
     * Null until setVisualComponent is called.
     */
    private Component m_visualComponent;
    /**
     * Width and height both start at 0 and stay 0 until their setters run; no range check is
     * applied.
     */
    private int m_width = 0;
    private int m_height = 0;

    private String m_infoMessage;
    private Object m_source;

    public VideoStreamReceivedEvent(String infoMessage, Object source) {
        m_infoMessage = infoMessage;
        m_source = source;
    }

    public String getInfoMessage() {
        return m_infoMessage;
    }

    public Object getSource() {
        return m_source;
    }

    public Component getVisualComponent() {
        return m_visualComponent;
    }

    public void setVisualComponent(Component visualComponent) {
        m_visualComponent = visualComponent;
    }

    public int getWidth() {
        return m_width;
    }

    public void setWidth(int width) {
        m_width = width;
    }

    public int getHeight() {
        return m_height;
    }

    public void setHeight(int height) {
        m_height = height;
    }
}
