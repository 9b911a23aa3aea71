/*
 * Event describing an established call. The constructor sets the caller address, remote IP, audio
 * and video ports and encodings, SDP text and source object. The info message is built from the
 * caller address rather than stored. The SDP text can be replaced later, and the initiator is set
 * only through its setter.
 */
package com.garvovia.control.events;

import com.garvovia.control.events.base.Event;

public class CallEstablishedEvent implements Event {
    private String m_from;
    private String m_remoteIP;
    private String m_audioEncoding;
    private String m_videoEncoding;
    /**
     * Not a constructor argument; null until setInitializedBy is called.
     */
    private String m_initializedBy;
    private String m_sdpInfo;

    private Object m_source;

    private int m_remoteAudioPort;
    private int m_remoteVideoPort;

    /**
     * Parameter order interleaves ports and encodings: audio port, audio encoding, video port,
     * then video encoding; ports are stored without any range check.
     */
    public CallEstablishedEvent(String from, String remoteIP, int remoteAudioPort, String audioEncoding, int remoteVideoPort, String videoEncoding, String sdpInfo, Object source) {
        m_from = from;
        m_remoteIP = remoteIP;
        m_remoteAudioPort = remoteAudioPort;
        m_audioEncoding = audioEncoding;
        m_remoteVideoPort = remoteVideoPort;
        m_videoEncoding = videoEncoding;
        m_sdpInfo = sdpInfo;
        m_source = source;
    }

    public String getInfoMessage() {
        // Built on every call, for example "sip:100@host" gives "Calling with: sip:100@host", and
        // a null caller gives "Calling with: null".
        return "Calling with: " + m_from;
    }

    public Object getSource() {
        return m_source;
    }

    public String getFrom() {
        return m_from;
    }

    public String getRemoteIP() {
        return m_remoteIP;
    }

    public int getRemoteAudioPort() {
        return m_remoteAudioPort;
    }

    public String getAudioEncoding() {
        return m_audioEncoding;
    }

    public int getRemoteVideoPort() {
        return m_remoteVideoPort;
    }

    public String getVideoEncoding() {
        return m_videoEncoding;
    }

    public String getSdpInfo() {
        return m_sdpInfo;
    }

    public void setSdpInfo(String sdpInfo) {
        m_sdpInfo = sdpInfo;
    }

    public String getInitializedBy() {
        return m_initializedBy;
    }

    public void setInitializedBy(String initBy) {
        m_initializedBy = initBy;
    }
}
