package com.sun.applet.mc.softphone.media;

import com.garvovia.control.AppletLog;
import com.garvovia.media.MediaSessionManager;
import com.garvovia.media.MediaUtilities;
import com.garvovia.media.Receiver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.media.protocol.DataSource;
import javax.media.rtp.RTPManager;
import javax.sdp.Connection;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.log4j.Logger;

/**
 * media layer of one call. It describes the local audio in SDP, reads the
 * SDP of the peer and runs the RTP session through the MediaSessionManager
 * of com.garvovia.media. It also plays the sound files (ring and busy tones)
 * and the tones of the DTMF keys.
 */
public class MediaManager {
    /**
     * the sound file which loops until it is stopped; other files play once.
     */
    private static final String RING_TONE = "ring_tone.au";

    /**
     * DTMF keys; the index divided by 4 gives the row, the rest the column.
     */
    private static final String DTMF_KEYS = "123A456B789C*0#D";

    /**
     * row frequencies of the DTMF keys in Hz.
     */
    private static final int[] DTMF_ROWS = {697, 770, 852, 941};

    /**
     * column frequencies of the DTMF keys in Hz.
     */
    private static final int[] DTMF_COLUMNS = {1209, 1336, 1477, 1633};

    /**
     * sample rate of the DTMF tones.
     */
    private static final int DTMF_SAMPLE_RATE = 8000;

    /**
     * logging mechanism of this class.
     */
    private static AppletLog m_log = new AppletLog(Logger.getLogger(MediaManager.class.getName()));

    /**
     * local address on which media are received.
     */
    private String m_localAddress;

    /**
     * local RTP port; RTCP uses the next one.
     */
    private int m_localPort;

    /**
     * address to which media are sent, taken from the SDP of the peer.
     */
    private String m_remoteAddress;

    /**
     * RTP port to which media are sent, taken from the SDP of the peer.
     */
    private int m_remotePort;

    /**
     * SDP payload number used in both directions: the first payload of the
     * peer that is also in MediaUtilities.supportedAudioEncodings.
     */
    private String m_payload;

    /**
     * RTP session of the running call, null when no call runs.
     */
    private MediaSessionManager m_sessionManager;

    /**
     * RTP packets sent in the last call.
     */
    private int m_packetsSent;

    /**
     * RTP packets received in the last call.
     */
    private int m_packetsReceived;

    /**
     * microphone volume as a ratio 0..1.
     */
    private double m_microphoneVolume = 1.0;

    /**
     * speaker volume as a ratio 0..1.
     */
    private double m_speakerVolume = 1.0;

    /**
     * clip of the sound file playing now, null if none.
     */
    private Clip m_fileClip;

    /**
     * clip of the DTMF tone playing now, null if none.
     */
    private Clip m_dtmfClip;

    /**
     * sets the local media address and port of a new call. The port and the
     * next one (RTCP) must be free.
     *
     * @param ip            local address on which media are received.
     * @param port          local RTP port.
     * @param encryptionKey not used.
     * @param encryptionAlg not used.
     * @param disableAudio  not used.
     * @throws IOException if the port or the next one cannot be bound.
     */
    public void initialize(String ip, int port, String encryptionKey, String encryptionAlg,
                           boolean disableAudio) throws IOException {
        DatagramSocket rtpSocket = new DatagramSocket(new InetSocketAddress(ip, port));
        try {
            new DatagramSocket(new InetSocketAddress(ip, port + 1)).close();
        } finally {
            rtpSocket.close();
        }

        m_localAddress = ip;
        m_localPort = port;
        m_remoteAddress = null;
        m_remotePort = 0;
        m_payload = null;
        m_packetsSent = 0;
        m_packetsReceived = 0;
        m_log.doLog(String.format("Media manager initialized on %s:%d", ip, port));
    }

    /**
     * generates the SDP offer of an outgoing call, listing all supported
     * audio payloads.
     *
     * @param to address of the called party, not used.
     * @return the SDP offer.
     * @throws IOException if the SDP cannot be built.
     */
    public String generateSdp(String to) throws IOException {
        return generateSdp(false);
    }

    /**
     * generates the local SDP.
     *
     * @param answer true for the answer to the SDP given to setRemoteSdpData,
     *               which holds only the chosen payload; false for an offer
     *               with all supported payloads.
     * @return the SDP.
     * @throws IOException if the SDP cannot be built.
     */
    public String generateSdp(boolean answer) throws IOException {
        try {
            SdpFactory factory = SdpFactory.getInstance();
            SessionDescription sdp = factory.createSessionDescription();
            long sessionId = System.currentTimeMillis();
            sdp.setOrigin(factory.createOrigin("-", sessionId, sessionId, "IN", "IP4", m_localAddress));
            sdp.setConnection(factory.createConnection("IN", "IP4", m_localAddress));

            String[] payloads = answer ? new String[] {m_payload} : MediaUtilities.supportedAudioEncodings;
            Vector<MediaDescription> mediaDescriptions = new Vector<MediaDescription>();
            mediaDescriptions.add(factory.createMediaDescription("audio", m_localPort, 1, "RTP/AVP", payloads));
            sdp.setMediaDescriptions(mediaDescriptions);

            return sdp.toString();
        } catch (SdpException e) {
            throw new IOException("Cannot generate SDP: " + e.getMessage());
        }
    }

    /**
     * reads the address, the port and the payload to use from the SDP of the
     * peer. The first audio payload of the peer that is supported is chosen.
     *
     * @param sdpData SDP of the peer.
     * @throws ParseException if the SDP cannot be parsed or no audio payload
     *                        is in common.
     */
    public void setRemoteSdpData(String sdpData) throws ParseException {
        List<String> supported = Arrays.asList(MediaUtilities.supportedAudioEncodings);

        try {
            SessionDescription sdp = SdpFactory.getInstance().createSessionDescription(sdpData);
            Vector<?> mediaDescriptions = sdp.getMediaDescriptions(false);

            if (mediaDescriptions != null) {
                for (Object item : mediaDescriptions) {
                    MediaDescription mediaDescription = (MediaDescription) item;
                    Media media = mediaDescription.getMedia();
                    if (!media.getMediaType().equalsIgnoreCase("audio")) {
                        continue;
                    }

                    for (Object payload : media.getMediaFormats(false)) {
                        if (supported.contains(payload)) {
                            //a connection of the media overrides the one of the session.
                            Connection connection = mediaDescription.getConnection() != null
                                    ? mediaDescription.getConnection() : sdp.getConnection();
                            m_remoteAddress = connection.getAddress();
                            m_remotePort = media.getMediaPort();
                            m_payload = (String) payload;
                            m_log.doLog(String.format("Remote media: %s:%d, payload %s",
                                    m_remoteAddress, m_remotePort, m_payload));
                            return;
                        }
                    }
                }
            }
        } catch (SdpException e) {
            throw new ParseException(String.format("Cannot parse SDP: %s", e.getMessage()), 0);
        }

        throw new ParseException("No audio payload in common", 0);
    }

    /**
     * starts sending and receiving audio with the peer given by
     * setRemoteSdpData.
     *
     * @throws LineUnavailableException if there is no microphone.
     * @throws IOException              declared for failures of the media
     *                                  session.
     */
    public void start() throws LineUnavailableException, IOException {
        if (m_sessionManager != null) {
            //a retransmitted 200 OK reports the running call again: it keeps its session.
            return;
        }
        DataSource device = com.garvovia.media.MediaManager.getAudioDevice();
        if (device == null) {
            //nothing registers a capture device on a new machine, so JMF's JavaSound one is registered.
            try {
                Class.forName("JavaSoundAuto").newInstance();
            } catch (Exception e) {
                m_log.doLog("Cannot register the JavaSound capture device", e);
            }
            device = com.garvovia.media.MediaManager.getAudioDevice();
        }
        if (device == null) {
            throw new LineUnavailableException("No audio capture device");
        }
        //the session opens the device itself.
        device.disconnect();

        m_sessionManager = new MediaSessionManager(m_localAddress, m_localPort,
                m_remoteAddress, m_remotePort, m_payload);
        m_sessionManager.createSession();
        m_sessionManager.startTransmitting();
        m_log.doLog("Media session started");
    }

    /**
     * stops sending and receiving; does nothing when no call runs. The packet
     * counts of the call are kept.
     *
     * @throws IOException declared for failures of the media session.
     */
    public void stop() throws IOException {
        if (m_sessionManager != null) {
            updatePacketCounts();
            m_sessionManager.destroySession();
            m_sessionManager = null;
            m_log.doLog("Media session stopped");
        }
    }

    /**
     * plays a sound file of the class path, stopping the file played before.
     * The ring tone loops until it is stopped, other files play once.
     * Synchronized with stopPlayingFile, as the page may hang up while a SIP
     * event starts a tone.
     *
     * @param name name of the file, such as "ring_tone.au" or "busy.au".
     * @throws IOException if the file cannot be read or played.
     */
    public synchronized void startPlayingFile(String name) throws IOException {
        stopPlayingFile();

        URL url = MediaManager.class.getResource("/" + name);
        if (url == null) {
            throw new FileNotFoundException(name);
        }

        try {
            AudioInputStream stream = AudioSystem.getAudioInputStream(url);
            Clip clip = AudioSystem.getClip();
            clip.open(AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, stream));
            m_fileClip = clip;
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(String.format("Cannot read %s: %s", name, e.getMessage()));
        } catch (LineUnavailableException | IllegalArgumentException e) {
            //getClip throws IllegalArgumentException when no device plays clips.
            throw new IOException(String.format("Cannot play %s: %s", name, e.getMessage()));
        }

        if (name.equals(RING_TONE)) {
            m_fileClip.loop(Clip.LOOP_CONTINUOUSLY);
        } else {
            m_fileClip.start();
        }
        m_log.doLog(String.format("Playing %s", name));
    }

    /**
     * stops the sound file playing now, if any.
     */
    public synchronized void stopPlayingFile() {
        if (m_fileClip != null) {
            m_fileClip.stop();
            m_fileClip.close();
            m_fileClip = null;
            m_log.doLog("Sound file stopped");
        }
    }

    /**
     * stops all sound files; only one plays at a time, so this is
     * stopPlayingFile.
     */
    public void stopPlayingAllFiles() {
        stopPlayingFile();
    }

    /**
     * starts playing the tone of a DTMF key until stopDtmf is called.
     *
     * @param key the key: 0-9, *, #, A-D.
     */
    public void startDtmf(String key) {
        stopDtmf();

        int index = DTMF_KEYS.indexOf(key.toUpperCase());
        if (key.length() != 1 || index < 0) {
            m_log.doLog(String.format("No DTMF tone for key %s", key));
            return;
        }

        //one second holds whole periods of both frequencies, so the clip loops smoothly.
        byte[] samples = new byte[DTMF_SAMPLE_RATE * 2];
        for (int i = 0; i < DTMF_SAMPLE_RATE; i++) {
            double time = (double) i / DTMF_SAMPLE_RATE;
            short sample = (short) (8000 * (Math.sin(2 * Math.PI * DTMF_ROWS[index / 4] * time)
                    + Math.sin(2 * Math.PI * DTMF_COLUMNS[index % 4] * time)));
            samples[2 * i] = (byte) sample;
            samples[2 * i + 1] = (byte) (sample >> 8);
        }

        try {
            Clip clip = AudioSystem.getClip();
            clip.open(new AudioFormat(DTMF_SAMPLE_RATE, 16, 1, true, false), samples, 0, samples.length);
            clip.loop(Clip.LOOP_CONTINUOUSLY);
            m_dtmfClip = clip;
        } catch (LineUnavailableException | IllegalArgumentException e) {
            m_log.doLog("Cannot play DTMF tone", e);
        }
    }

    /**
     * stops the DTMF tone, if any.
     */
    public void stopDtmf() {
        if (m_dtmfClip != null) {
            m_dtmfClip.stop();
            m_dtmfClip.close();
            m_dtmfClip = null;
        }
    }

    /**
     * sets the microphone volume. JMF's capture path has no gain control, so
     * the value is only kept.
     *
     * @param ratio volume as a ratio 0..1.
     */
    public void setMicrophoneVolume(double ratio) {
        m_microphoneVolume = ratio;
    }

    /**
     * gets the microphone volume.
     *
     * @return volume as a ratio 0..1.
     */
    public double getMicrophoneVolume() {
        return m_microphoneVolume;
    }

    /**
     * sets the speaker volume and applies it to the streams received in the
     * running call.
     *
     * @param ratio volume as a ratio 0..1.
     */
    public void setSpeakerVolume(double ratio) {
        m_speakerVolume = ratio;

        if (m_sessionManager != null) {
            for (Receiver receiver : m_sessionManager.getReceivers()) {
                receiver.getGainControl().setLevel((float) ratio);
            }
        }
    }

    /**
     * gets the speaker volume.
     *
     * @return volume as a ratio 0..1.
     */
    public double getSpeakerVolume() {
        return m_speakerVolume;
    }

    /**
     * gets the number of RTP packets sent in the running or the last call.
     *
     * @return number of packets sent.
     */
    public int getPacketsSent() {
        if (m_sessionManager != null) {
            updatePacketCounts();
        }
        return m_packetsSent;
    }

    /**
     * gets the number of RTP packets received in the running or the last call.
     *
     * @return number of packets received.
     */
    public int getPacketsReceived() {
        if (m_sessionManager != null) {
            updatePacketCounts();
        }
        return m_packetsReceived;
    }

    /**
     * reads the packet counts from the RTP managers of the running session.
     */
    private void updatePacketCounts() {
        RTPManager[] managers = m_sessionManager.getTransmissionRTPManagers();
        if (managers != null) {
            int sent = 0;
            int received = 0;
            for (RTPManager manager : managers) {
                sent += manager.getGlobalTransmissionStats().getRTPSent();
                received += manager.getGlobalReceptionStats().getPacketsRecd();
            }
            m_packetsSent = sent;
            m_packetsReceived = received;
        }
    }
}
