/*
 * Event describing an incoming call. The constructor sets the caller address, remote IP, audio and
 * video ports and encodings, SDP text, a call flag and the source object. The info message is
 * built from the caller address rather than stored. The SDP text and the flag can be replaced
 * afterwards through their setters.
 */
package com.garvovia.control.events;

import com.garvovia.control.events.base.Event;

public class IncomingCallEvent implements Event {
    private String m_from;
    private String m_remoteIP;
    private int m_remoteAudioPort;
    private int m_remoteVideoPort;
    private String m_audioEncoding;
    private String m_videoEncoding;
    private String m_sdpInfo;
    /**
     * Passed at construction and replaceable through setFlag; the class gives its value no meaning
     * of its own.
     */
    private String m_flag;

    private Object m_source;

    /**
     * Same interleaved order as the established-call event: audio port, audio encoding, video
     * port, video encoding, and then the flag before the source.
     */
    public IncomingCallEvent(String from, String remoteIP, int remoteAudioPort, String audioEncoding, int remoteVideoPort, String videoEncoding, String sdpInfo, String callFlag, Object source) {
        m_from = from;
        m_remoteIP = remoteIP;
        m_remoteAudioPort = remoteAudioPort;
        m_audioEncoding = audioEncoding;
        m_remoteVideoPort = remoteVideoPort;
        m_videoEncoding = videoEncoding;
        m_sdpInfo = sdpInfo;
        m_flag = callFlag;
        m_source = source;
    }

    public String getInfoMessage() {
        // Built on every call, for example "sip:200@host" gives "Calling with: sip:200@host".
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

    public String getFlag() {
        return m_flag;
    }

    public void setFlag(String callFlag) {
        m_flag = callFlag;
    }
}
