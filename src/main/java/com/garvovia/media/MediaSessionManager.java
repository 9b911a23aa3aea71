/*
 * Sets up and tears down RTP media sessions for a call. createSession reads the Controller's two
 * video flags and whether a remote video port was given. From these it builds an AudioTransmitter
 * or AudioVideoTransmitter, then passes its data source either to initTransmissionRTPManagers (one
 * RTPManager per stream) or to initVideoCapture (an audio manager plus a second manager that sends
 * a fake stream on the video ports). Every manager reports to this class, so incoming streams
 * reach update(ReceiveStreamEvent), which adds a Receiver to the shared receivers list, and
 * startTransmitting starts the transmitter and the collected sendStreams. The intended order is
 * constructor, createSession, startTransmitting and then destroySession, which releases everything
 * in turn and sets both lists to null.
 */
package com.garvovia.media;

import com.garvovia.control.Controller;
import com.garvovia.control.events.VideoStreamReceivedEvent;

import java.awt.Component;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.media.CannotRealizeException;
import javax.media.Format;
import javax.media.IncompatibleSourceException;
import javax.media.NoDataSourceException;
import javax.media.NoPlayerException;
import javax.media.NoProcessorException;
import javax.media.format.AudioFormat;
import javax.media.format.UnsupportedFormatException;
import javax.media.format.VideoFormat;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.InvalidSessionAddressException;
import javax.media.rtp.RTPControl;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SendStream;
import javax.media.rtp.SendStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.SessionListener;
import javax.media.rtp.event.ActiveReceiveStreamEvent;
import javax.media.rtp.event.ActiveSendStreamEvent;
import javax.media.rtp.event.ApplicationEvent;
import javax.media.rtp.event.InactiveReceiveStreamEvent;
import javax.media.rtp.event.InactiveSendStreamEvent;
import javax.media.rtp.event.LocalCollisionEvent;
import javax.media.rtp.event.LocalPayloadChangeEvent;
import javax.media.rtp.event.NewParticipantEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.NewSendStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemotePayloadChangeEvent;
import javax.media.rtp.event.SendStreamEvent;
import javax.media.rtp.event.SessionEvent;
import javax.media.rtp.event.StreamClosedEvent;
import javax.media.rtp.event.StreamMappedEvent;
import javax.media.rtp.event.TimeoutEvent;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class is responsible to handle incoming and outgoing RTP streams.
 */
public class MediaSessionManager implements SessionListener, SendStreamListener, ReceiveStreamListener {

    /**
     * Class-wide log4j logger; setup and teardown steps log through it at debug, error or fatal
     * level.
     */
    static Logger log = Logger.getLogger(com.garvovia.media.MediaSessionManager.class);


    /**
     * Taken from Controller.getInstance() in every constructor; its video flags steer
     * createSession, and it receives exceptions and video events.
     */
    private Controller control = null;

    /**
     * Resolved with InetAddress.getByName each time a SessionAddress is built, so it may be a host
     * name or a literal address.
     */
    private String remoteAddress;

    /**
     * Destination port for every stream whose format is an AudioFormat, and for the real stream in
     * initVideoCapture.
     */
    private int remoteAudioPort;

    /**
     * Zero means the peer offered no video; createSession tests for zero to pick an audio-only
     * path, and the five-argument constructor leaves it at zero.
     */
    private int remoteVideoPort;

    private String localAddress;

    private int localAudioPort;

    /**
     * Local port bound for video streams and for the fake stream; stays 0 in the first two
     * constructors.
     */
    private int localVideoPort;

    /**
     * Passed unchanged to whichever transmitter createSession builds.
     */
    private String audioEncoding;

    /**
     * Null in the first two constructors; used only when an AudioVideoTransmitter is built.
     */
    private String videoEncoding;

    /**
     * Capture source from MediaManager, kept so destroySession can stop and disconnect it.
     */
    private javax.media.protocol.DataSource audioDevice;

    /**
     * Null when MediaManager reports no video device or video was never requested; destroySession
     * checks for that.
     */
    private javax.media.protocol.DataSource videoDevice;

    /**
     * Stays null when its constructor throws; startTransmitting and destroySession check for null
     * before using it.
     */
    private Transmitter transmitter;

    /**
     * Filled by initTransmissionRTPManagers with one manager per stream, or by initVideoCapture,
     * which sets slot 0 for audio and slot 1 for the fake video stream.
     */
    private RTPManager[] transmissionRTPManagers;

    private RTPManager receivingRTPManager = null;

    /**
     * One Receiver per NewReceiveStreamEvent; set to null by destroySession, which update checks
     * before adding.
     */
    private List<Receiver> receivers;

    /**
     * Send streams in creation order, which is also the order startTransmitting starts them and
     * destroySession stops them.
     */
    private List<SendStream> sendStreams;

    /**
     * Prepared in update with a size chosen from the stream encoding, or created later in
     * videoStreamMapped; one instance is reused for every mapped component.
     */
    private VideoStreamReceivedEvent videoEvent;


    /**
     * Audio-only setup: both video ports stay 0 and videoEncoding null, so whatever the Controller
     * flags say, createSession only ever sends audio.
     */
    public MediaSessionManager(String localAddr, int localAudioPort, String remoteAddr, int remoteAudioPort, String audioEncoding){

        this.localAddress = localAddr;
        this.localAudioPort = localAudioPort;

        this.remoteAddress = remoteAddr;
        this.remoteAudioPort = remoteAudioPort;

        this.audioEncoding = audioEncoding;

        // The Controller is fetched at construction, so createSession reads the video flags
        // current when it runs, not those current here.
        this.control = Controller.getInstance();

        this.sendStreams = new LinkedList<SendStream>();

        this.receivers = new LinkedList<Receiver>();

        log.debug("local address: " + localAddr);

        log.debug("remote address: " + remoteAddr);

        log.debug("local audio port: " + this.localAudioPort);

        log.debug("remote audio port: " + this.remoteAudioPort);

        log.debug("audio encoding: " + audioEncoding);
    }

    /**
     * The peer offers video on remoteVideoPort, but no local video port or video encoding is
     * given: localVideoPort is fixed at 0 and videoEncoding at null.
     */
    public MediaSessionManager(String localAddr, int localAudioport, String remoteAddr, int remoteAudioPort, String audioEncoding, int remoteVideoPort){

        this.localAddress = localAddr;
        this.localAudioPort = localAudioport;
        this.localVideoPort = 0;

        this.remoteAddress = remoteAddr;
        this.remoteAudioPort = remoteAudioPort;
        this.audioEncoding = audioEncoding;

        this.remoteVideoPort = remoteVideoPort;
        this.videoEncoding = null;

        this.control = Controller.getInstance();

        this.sendStreams = new LinkedList<SendStream>();

        this.receivers = new LinkedList<Receiver>();

        log.debug("local address: " + localAddress);
        log.debug("remote address: " + remoteAddress);
        log.debug("local audio port: " + localAudioPort);
        log.debug("remote audio port: " + remoteAudioPort);
        log.debug("audio encoding: " + audioEncoding);
        log.debug("local video port: " + localVideoPort);
        log.debug("remote video port: " + remoteVideoPort);
        log.debug("video encoding: " + videoEncoding);

    }

    /**
     * Full setup with ports and encodings for both media; main uses this form.
     */
    public MediaSessionManager(String localAddr, int localAudioport, int localVideoport, String remoteAddr, int remoteAudioPort, String audioEncoding, int remoteVideoPort, String videoEncoding){

        this.localAddress = localAddr;
        this.localAudioPort = localAudioport;
        this.localVideoPort = localVideoport;

        this.remoteAddress = remoteAddr;
        this.remoteAudioPort = remoteAudioPort;
        this.audioEncoding = audioEncoding;

        this.remoteVideoPort = remoteVideoPort;
        this.videoEncoding = videoEncoding;

        this.control = Controller.getInstance();

        this.sendStreams = new LinkedList<SendStream>();

        this.receivers = new LinkedList<Receiver>();

        log.debug("local address: " + localAddress);
        log.debug("remote address: " + remoteAddress);
        log.debug("local audio port: " + localAudioPort);
        log.debug("remote audio port: " + remoteAudioPort);
        log.debug("audio encoding: " + audioEncoding);
        log.debug("local video port: " + localVideoPort);
        log.debug("remote video port: " + remoteVideoPort);
        log.debug("video encoding: " + videoEncoding);

    }


    /**
     * Chooses the transmit path from three inputs. With both flags on and a remote video port,
     * audio and video are captured. Transmission off with receiving on sends audio, plus a fake
     * video stream when a remote video port is set. Transmission on with receiving off and a
     * remote video port sends audio and video without any fake stream. Every other case sends
     * audio only. A transmitter that fails to build is reported to the controller and leaves no
     * RTP managers.
     */
    public void createSession() {

        // Both video flags on; whether video is actually sent depends next on the remote video
        // port and then on the camera.
        if(control.isVideoTransmissionEnabled() && control.isVideoReceivingEnabled()){

            //video support is enabled
            if(this.remoteVideoPort != 0){

                //video support found, transmitting path contains audio and video too
                javax.media.protocol.DataSource ds = null;

                // Devices are stored in fields before the transmitter is built, so destroySession
                // can release them even if construction throws.
                videoDevice = MediaManager.getVideoDevice();

                audioDevice = MediaManager.getAudioDevice();

                try {

                    // A null video device means no camera; the session falls back to an
                    // AudioTransmitter and handles the video port through initVideoCapture below.
                    if(videoDevice != null){

                        log.debug("MediaSessionManager will receive and transmit both audio and video");

                        transmitter = new AudioVideoTransmitter(audioDevice, videoDevice, this.audioEncoding, this.videoEncoding);

                    }else{

                        log.debug("MediaSessionManager will receive and transmit only audio");

                        transmitter = new AudioTransmitter(audioDevice, this.audioEncoding);
                    }

                } catch (NoProcessorException e) {
                    log.error("Processor couldn't be created", e);
                    control.processException(e);

                } catch (NoDataSourceException e) {
                    log.error("Data source couldn't be created", e);
                    control.processException(e);

                } catch(IOException e){
                    log.error("IO problem", e);
                    control.processException(e);
                } catch(IncompatibleSourceException e) {
                    log.error("IO problem", e);
                    control.processException(e);
                }

                // transmitter is still null when its constructor threw, so ds is null and the
                // fatal branch runs without building any manager.
                ds = transmitter == null ? null : transmitter.getDataSource();

                if(ds != null){

                    //data source was created

                    if(transmitter instanceof AudioTransmitter){

                        log.debug("Webcam couldn't be initialized, video will be only received");

                        initVideoCapture(ds);

                    }else{

                        // Audio and video streams each get their own manager, with ports chosen
                        // from each stream's format.
                        this.initTransmissionRTPManagers(ds);

                    }

                }else{

                    log.fatal("Data Source wasn't created.");
                }
            } else{

                //video support isn't found, transmitting path contains only audio
                log.debug("MediaSessionManager will receive and transmit only audio");

                javax.media.protocol.DataSource ds = null;

                // Remote port 0: only the audio device is fetched, and videoDevice keeps whatever
                // value it had.
                this.audioDevice = MediaManager.getAudioDevice();

                try {

                    this.transmitter = new AudioTransmitter(this.audioDevice, audioEncoding);

                } catch (NoProcessorException e) {
                    log.error("Processor couldn't be created", e);
                    control.processException(e);

                } catch (NoDataSourceException e) {
                    log.error("Data source couldn't be created", e);
                    control.processException(e);

                } catch(IOException e){

                    log.error("IO problem", e);
                    control.processException(e);
                }

                ds = transmitter == null ? null : transmitter.getDataSource();

                if(ds != null){

                    //data source was created
                    this.initTransmissionRTPManagers(ds);

                }else{

                    log.fatal("Data Source wasn't created.");
                }

            }

        }else if(!control.isVideoTransmissionEnabled() && control.isVideoReceivingEnabled()) {
            //transmitting path contains only audio

            javax.media.protocol.DataSource ds = null;

            // Video receiving on, transmission off: only audio is captured, but the video ports
            // may still carry a fake stream.
            this.audioDevice = MediaManager.getAudioDevice();

            try {

                this.transmitter = new AudioTransmitter(this.audioDevice, audioEncoding);

            } catch (NoProcessorException e) {
                log.error("Processor couldn't be created", e);
                control.processException(e);

            } catch (NoDataSourceException e) {
                log.error("Data source couldn't be created", e);
                control.processException(e);

            } catch(IOException e){

                log.error("IO problem", e);
                control.processException(e);
            }

            ds = transmitter == null ? null : transmitter.getDataSource();

            if(ds != null){

                //data source was created

                if(this.remoteVideoPort != 0){
                    //there should be video transmitting too
                    log.debug("MediaSessionManager will receive audio and video and transmit only audio");
                    // The peer offered video, so initVideoCapture sends the fake stream on the
                    // video ports alongside the captured audio.
                    this.initVideoCapture(ds);
                }else{

                    log.debug("MediaSessionManager will receive and transmit only audio");
                    this.initTransmissionRTPManagers(ds);
                }


            }else{

                log.fatal("Data Source wasn't created.");
            }

        }else if(control.isVideoTransmissionEnabled() && !control.isVideoReceivingEnabled() && this.remoteVideoPort != 0){

            // Video transmission on, receiving off: both devices are used when a camera exists,
            // and the result always goes to initTransmissionRTPManagers, so with only audio
            // captured nothing is sent on the video ports.
            if(this.remoteVideoPort != 0){

                //video support is enabled, transmitting path contains audio and video too
                javax.media.protocol.DataSource ds = null;

                this.audioDevice = MediaManager.getAudioDevice();

                this.videoDevice = MediaManager.getVideoDevice();

                try {

                    if(videoDevice != null){

                        log.debug("MediaSessionManager will receive and transmit only audio and receive only audio");

                        transmitter = new AudioVideoTransmitter(this.audioDevice, this.videoDevice, this.audioEncoding, this.videoEncoding);

                    }else{

                        log.debug("MediaSessionManager will receive and transmit only audio");

                        transmitter = new AudioTransmitter(this.audioDevice, audioEncoding);
                    }

                } catch (NoProcessorException e) {
                    log.error("Processor couldn't be created", e);
                    control.processException(e);

                } catch (NoDataSourceException e) {
                    log.error("Data source couldn't be created", e);
                    control.processException(e);

                } catch(IOException e){

                    log.error("IO problem", e);
                    control.processException(e);
                } catch(IncompatibleSourceException e) {

                    log.error("IO problem", e);
                    control.processException(e);
                }

                ds = transmitter == null ? null : transmitter.getDataSource();

                if(ds != null){

                    //data source was created
                    this.initTransmissionRTPManagers(ds);

                }else{

                    log.fatal("Data Source wasn't created.");
                }
            }

        }else{
            //transmitting path contains only audio

            javax.media.protocol.DataSource ds = null;

            // Remaining cases: neither flag set, or transmission on with remote video port 0;
            // audio only is captured and sent.
            this.audioDevice = MediaManager.getAudioDevice();

            try {

                this.transmitter = new AudioTransmitter(this.audioDevice, this.audioEncoding);

            } catch (NoProcessorException e) {
                log.error("Processor couldn't be created", e);
                control.processException(e);

            } catch (NoDataSourceException e) {
                log.error("Data source couldn't be created", e);
                control.processException(e);

            } catch(IOException e){

                log.error("IO problem", e);
                control.processException(e);
            }

            ds = transmitter == null ? null : transmitter.getDataSource();

            if(ds != null){
                //data source was created
                this.initTransmissionRTPManagers(ds);

            }else{

                log.fatal("Data Source wasn't created.");
            }

        }

    }//end method

    /**
     * Precondition: ds is a PushBufferDataSource. Manager i sends stream i of ds, using the ports
     * that match that stream's format. Example with the arguments in main: an audio stream goes
     * from local port 3300 to remote port 5500, and a video stream from 3500 to 5700. Failures are
     * only logged, and the failed stream is left out of sendStreams.
     */
    private void initTransmissionRTPManagers(javax.media.protocol.DataSource ds){

        PushBufferDataSource pbds = (PushBufferDataSource) ds;
        PushBufferStream[] pbss = pbds.getStreams();

        log.debug("Created " + pbss.length + " streams");

        int remotePort = 0;
        int localPort = 0;

        //initialize array of rtp managers
        transmissionRTPManagers = new RTPManager[pbss.length];

        SessionAddress localAddr = null;
        SessionAddress destAddr = null;

        SendStream sendStream = null;

        for(int i=0; i < pbss.length; i++){

            transmissionRTPManagers[i] = RTPManager.newInstance();
            // Every manager registers ALAW/rtp at 8000 Hz, 8-bit mono under RTP payload type 8,
            // including managers that carry video.
            transmissionRTPManagers[i].addFormat(new AudioFormat("ALAW/rtp", 8000.0, 8, 1), 8);

            // remotePort and localPort are declared outside the loop, so a stream whose format is
            // neither audio nor video reuses the previous stream's ports, or 0 for the first
            // stream.
            if(pbss[i].getFormat() instanceof AudioFormat){

                remotePort = this.remoteAudioPort;
                localPort = this.localAudioPort;

            }

            if(pbss[i].getFormat() instanceof VideoFormat){

                remotePort = this.remoteVideoPort;
                localPort = this.localVideoPort;

            }

            try{

                // Names are resolved again for each stream; on failure, continue skips this
                // stream, leaving its manager created but without listeners or a target.
                destAddr = new SessionAddress(InetAddress.getByName(remoteAddress), remotePort);
                localAddr = new SessionAddress(InetAddress.getByName(localAddress), localPort);

                log.debug("Local address: \n" + localAddr.toString());
                log.debug("Remote address: \n" + destAddr.toString());

            }catch(java.net.UnknownHostException e){

                log.fatal("Cannot resolve ip address", e);
                continue;
            }

            // Each manager reports session, receive and send events to this class, so streams the
            // peer sends to these ports reach update and get a Receiver; the transmitter also gets
            // send events.
            log.debug("Adding StreamListeners to transmitting rtp manager");
            //add listeners here
            transmissionRTPManagers[i].addSessionListener(this);
            transmissionRTPManagers[i].addReceiveStreamListener(this);
            transmissionRTPManagers[i].addSendStreamListener(transmitter);
            transmissionRTPManagers[i].addSendStreamListener(this);

            try{

                // initialize binds the local address and must come before addTarget and
                // createSendStream; any of the caught exceptions skips the remaining steps for
                // this stream only.
                transmissionRTPManagers[i].initialize(localAddr);

                transmissionRTPManagers[i].addTarget(destAddr);

                //create new send stream with ds as data source, and stream id = i
                sendStream = transmissionRTPManagers[i].createSendStream(ds, i);
                // Only streams that were created successfully are added, so startTransmitting
                // never sees a slot for a failed one.
                this.sendStreams.add(sendStream);

            }catch(InvalidSessionAddressException e){

                log.fatal("Can't open address or port", e);

            }catch(UnsupportedFormatException e){

                log.fatal("Format not supported", e);

            } catch (IOException e){

                log.fatal("IO error", e);
            }

        }

    }

    /**
     * Sends stream 0 of ds through manager 0 on the audio ports, then a zero DataSource through
     * manager 1 on the video ports. The array has pbss.length + 1 slots, but only slots 0 and 1
     * are set, which fills it exactly when ds has one stream. Failures in either half are logged
     * and passed to control.processException, and the second half runs whatever happened in the
     * first.
     */
    private void initVideoCapture(javax.media.protocol.DataSource ds) {
        PushBufferDataSource pbds = (PushBufferDataSource) ds;

        PushBufferStream[] pbss = pbds.getStreams();

        log.debug("Created " + pbss.length + " streams for audio transmission");

        //initialize array of rtp managers
        this.transmissionRTPManagers = new RTPManager[pbss.length + 1];

        SessionAddress localAddr = null;
        SessionAddress destAddr = null;

        SendStream sendStream = null;

        this.transmissionRTPManagers[0] = RTPManager.newInstance();

            try{

                // Unlike initTransmissionRTPManagers, a failed lookup does not skip the step: the
                // managers' setup runs on with the addresses left as they were.
                destAddr = new SessionAddress(InetAddress.getByName(remoteAddress), remoteAudioPort);
                localAddr = new SessionAddress(InetAddress.getByName(localAddress), localAudioPort);

                log.debug("Local address for audio: \n" + localAddr.toString());
                log.debug("Remote address for audio: \n" + destAddr.toString());

            }catch(java.net.UnknownHostException e){

                log.fatal("Cannot resolve ip address", e);
            }

        log.debug("Adding StreamListeners to transmitting rtp manager");
        //add listeners here
        this.transmissionRTPManagers[0].addSessionListener(this);
        this.transmissionRTPManagers[0].addReceiveStreamListener(this);

        // Only the audio manager has the transmitter as a send listener; manager 1 reports its
        // events only to this class.
        this.transmissionRTPManagers[0].addSendStreamListener(transmitter);

        this.transmissionRTPManagers[0].addSendStreamListener(this);

        log.debug("listeners added");

        try{

            this.transmissionRTPManagers[0].initialize(localAddr);

            log.debug("rtp manager initialized");

            this.transmissionRTPManagers[0].addTarget(destAddr);

            log.debug("target added");

            //create new send stream with ds as data source, and stream id = 0
            sendStream = this.transmissionRTPManagers[0].createSendStream(ds, 0);
            this.sendStreams.add(sendStream);

            log.debug("send stream created");

        }catch(InvalidSessionAddressException e){

            log.fatal("Can't open address or port", e);
            control.processException(e);

        }catch(UnsupportedFormatException e){

            log.fatal("Format not supported", e);
            control.processException(e);

        } catch (IOException e){

            log.fatal("IO error", e);
            control.processException(e);
        }

        //fake video data source, sent on the video port while only audio is captured
        PushBufferDataSource nullSource = new com.garvovia.media.protocol.zero.DataSource();

        log.debug("null source created");

        // The zero source's streams are only counted for the log; the whole source is handed to
        // createSendStream as stream 0 below.
        PushBufferStream[] s = nullSource.getStreams();

        log.debug("Created " + s.length + " fake streams");

        // A separate manager is needed because the fake stream uses a different local and remote
        // port pair from the audio.
        this.transmissionRTPManagers[1] = RTPManager.newInstance();

        try{

            destAddr = new SessionAddress(InetAddress.getByName(remoteAddress), remoteVideoPort);
            // localVideoPort is 0 when the six-argument constructor built this object.
            localAddr = new SessionAddress(InetAddress.getByName(localAddress), localVideoPort);

            log.debug("Local address for video: \n" + localAddr.toString());
            log.debug("Remote address for video: \n" + destAddr.toString());

        }catch(java.net.UnknownHostException e){

            log.fatal("Cannot resolve ip address", e);
            // Reset so a failed lookup doesn't fall back to the audio addresses still held from
            // the first half and send the fake stream to the audio ports.
            localAddr = null;
            destAddr = null;
        }

        log.debug("Adding StreamListeners to transmitting rtp manager");
        //add listeners here
        this.transmissionRTPManagers[1].addSessionListener(this);
        this.transmissionRTPManagers[1].addReceiveStreamListener(this);
        this.transmissionRTPManagers[1].addSendStreamListener(this);

        try{

            this.transmissionRTPManagers[1].initialize(localAddr);

            log.debug("rtp manager initialized");

            this.transmissionRTPManagers[1].addTarget(destAddr);
            //create new send stream with nullSource as data source, and stream id = 0
            sendStream = this.transmissionRTPManagers[1].createSendStream(nullSource, 0);
            // Added after the audio stream, so startTransmitting starts audio first and
            // destroySession stops it first.
            this.sendStreams.add(sendStream);

            log.debug("fake stream created");

        }catch(InvalidSessionAddressException e){

            log.fatal("Can't open address or port", e);
            control.processException(e);

        }catch(UnsupportedFormatException e){

            log.fatal("Format not supported", e);
            control.processException(e);

        } catch (IOException e){

            log.fatal("IO error", e);
            control.processException(e);
        }

        log.debug("Fake stream added to the list");

    }

    /**
     * Precondition: createSession has run. The transmitter starts first, then each send stream in
     * list order. A stream that fails with IOException is logged, and the rest are still started.
     * Does nothing when createSession could not make a transmitter.
     */
    public void startTransmitting() {

        if(this.transmitter == null){
            return;
        }

        this.transmitter.start();
        log.debug("transmitter started");

        Iterator<SendStream> iterator = this.sendStreams.iterator();

        while(iterator.hasNext()){

            SendStream stream = iterator.next();

            try {

                // A stream that fails to start is only logged; the controller is not told, unlike
                // most failures during setup.
                stream.start();

            } catch (IOException e) {

                log.error("IO Exception", e);

            }
        }

        log.debug("streams started");
    }

    /**
     * The RTP managers of the session; null before createSession, emptied by destroySession.
     */
    public RTPManager[] getTransmissionRTPManagers(){
        // Returns the field itself, so callers see the null slots destroySession writes into it.
        return this.transmissionRTPManagers;
    }

    /**
     * The receivers of the incoming streams; null after destroySession.
     */
    public List<Receiver> getReceivers(){
        return this.receivers;
    }

    /**
     * Passes a visual component to the controller. It reuses the videoEvent prepared in update,
     * which already carries the width and height chosen from the stream encoding. Does nothing
     * when video receiving is disabled.
     */
    public void videoStreamMapped(Component comp){

        if(this.control.isVideoReceivingEnabled()){

            log.debug("Video stream received, give it to controller");

            if(this.videoEvent == null){

                // Created here only when no JPEG or H.263 stream has set one in update, so it
                // carries no size from this class.
                this.videoEvent = new VideoStreamReceivedEvent("Received new videostream", this);
            }

            this.videoEvent.setVisualComponent(comp);

            // The same event object is sent again on each call, with only the component replaced.
            this.control.processEvent(this.videoEvent);

        }else{

            log.debug("Video receiving isn't enabled, do nothing");
        }

    }//end of method

    /**
     * Releases resources in a fixed order: send streams, receivers, RTP managers, transmitter,
     * then capture devices. An IOException from a send stream is logged and passed to the
     * controller, and the loop continues. Afterwards sendStreams and receivers are null and every
     * manager slot is null.
     */
    public void destroySession(){

        log.debug("Destroying media session");

        Iterator<SendStream> iterator = this.sendStreams.iterator();

        while(iterator.hasNext()){

            SendStream stream = iterator.next();

            try {

                // If stop throws, close and the stats line are skipped for that stream; stats are
                // read only after a successful close.
                stream.stop();
                stream.close();
                log.debug("Stream stopped.");
                log.debug("Bytes transmitted: " + stream.getSourceTransmissionStats().getBytesTransmitted());
                // Clears only the loop variable; the list itself is cleared below.
                stream = null;

            } catch(IOException e){

                log.error("Error stopping stream", e);
                control.processException(e);
            }
        }

        this.sendStreams.clear();
        this.sendStreams = null;

        Iterator<Receiver> iterator1 = this.receivers.iterator();

        while(iterator1.hasNext()){

            Receiver r = iterator1.next();
            // Receivers are stopped after the send streams and before the managers that deliver
            // their data are disposed.
            r.stop();
            r = null;
        }

        this.receivers.clear();
        // update(ReceiveStreamEvent) checks for this null, so a stream announced during or after
        // teardown gets no Receiver.
        this.receivers = null;

        log.debug("Receivers stopped");

        // Null when createSession never reached either init method, for example when the
        // transmitter failed.
        if(this.transmissionRTPManagers != null){

            for(int i = 0; i < this.transmissionRTPManagers.length; i++){

                // Targets are removed first, with a reason string, then every listener added in
                // setup, and dispose releases the manager last.
                this.transmissionRTPManagers[i].removeTargets("End of session");
                this.transmissionRTPManagers[i].removeSessionListener(this);
                this.transmissionRTPManagers[i].removeSendStreamListener(this);
                this.transmissionRTPManagers[i].removeSendStreamListener(transmitter);
                this.transmissionRTPManagers[i].removeReceiveStreamListener(this);
                this.transmissionRTPManagers[i].dispose();

                // The slot is cleared but the array keeps its length, as
                // getTransmissionRTPManagers shows.
                this.transmissionRTPManagers[i] = null;
            }

            log.debug("RTP managers stopped");
        }

        if(this.transmitter != null){

            // The transmitter stops only after its send streams are closed and its managers
            // disposed.
            this.transmitter.stop();

            log.debug("Transmitter stopped.");
        }

        if(this.audioDevice != null){

            try {

                // A failed stop is only logged; disconnect still runs and the field is cleared.
                audioDevice.stop();
            } catch (IOException e) {
                log.error("Can't stop audio device", e);
            }

            audioDevice.disconnect();
            audioDevice = null;

        }

        if(this.videoDevice != null){

            try {

                // Same handling as the audio device: log a failed stop, then disconnect and clear
                // the field.
                videoDevice.stop();
            } catch (IOException e) {
                log.error("Can't stop video device", e);
            }

            videoDevice.disconnect();
            videoDevice = null;

        }

        log.debug("Capture devices disconnected");
    }

    /** creates receivers for new received streams and prepares the video event for video streams */
    public void update(ReceiveStreamEvent evt) {
        log.debug(evt.toString());

        if(evt instanceof ActiveReceiveStreamEvent) {

            //this event signals active RTP data has been received, do nothing

        }else if(evt instanceof ApplicationEvent){
            //do nothing

        }else if(evt instanceof InactiveReceiveStreamEvent){
            //do nothing

        }else if(evt instanceof NewReceiveStreamEvent && receivers != null){

            //create new receiver for the received stream, unless destroySession has dropped the list
            ReceiveStream stream = evt.getReceiveStream();

            // This data source, not the raw stream, is what the new Receiver is built from.
            javax.media.protocol.DataSource ds = stream.getDataSource();

            // The RTPControl exposes the payload format; without it no video size is prepared for
            // this stream.
            RTPControl rtpCtl = (RTPControl) ds.getControl("javax.media.rtp.RTPControl");

            if (rtpCtl != null) {

                Format f = rtpCtl.getFormat();

                // A JPEG stream gets a fresh videoEvent of 320 by 240 and an H.263 stream one of
                // 176 by 144; other encodings, audio included, leave any earlier videoEvent in
                // place.
                if(f.getEncoding().equals("jpeg/rtp")){

                    //lets try this wideo size
                    videoEvent = new VideoStreamReceivedEvent("Received new videostream", this);
                    videoEvent.setWidth(320);
                    videoEvent.setHeight(240);

                }else if(f.getEncoding().equals("h263/rtp")){

                    //lets try this wideo size
                    videoEvent = new VideoStreamReceivedEvent("Received new videostream", this);
                    videoEvent.setWidth(176);
                    videoEvent.setHeight(144);

                }

                log.debug("Recevied new RTP stream: " + f);

            } else{

                log.debug("Recevied new RTP stream");
            }

            try {

                // Construction failures are only logged; the stream then has no Receiver and the
                // controller is not told.
                receivers.add(new Receiver(ds, this));

            } catch (NoPlayerException e) {

                log.error("Player couldn't be created", e);

            } catch (CannotRealizeException e) {
                log.error("Player couldn't be realized", e);

            } catch (IOException e) {
                log.error("IO Exception", e);

            }

        }else if(evt instanceof RemotePayloadChangeEvent){
            //do nothing

        }else if(evt instanceof StreamMappedEvent){
            //do nothing

        }else if(evt instanceof TimeoutEvent){

        }else{

            //unknown event
        }

    }

    /**
     * Session events are only logged; each listed type is deliberately a no-op.
     */
    public void update(SessionEvent evt) {
        log.debug(evt.toString());

        if(evt instanceof LocalCollisionEvent){

            //do nothing

        }else if(evt instanceof NewParticipantEvent){
            //do nothing


        }else{
            //unknown event
        }

    }

    /**
     * Send events are only logged here; the transmitter is registered on the audio managers for
     * the same events.
     */
    public void update(SendStreamEvent evt) {
        log.debug(evt.toString());

        if(evt instanceof StreamClosedEvent) {
            //do nothing

        }else if(evt instanceof ActiveSendStreamEvent){
            //do nothing

        }else if(evt instanceof InactiveSendStreamEvent){

            //do nothing

        }else if(evt instanceof LocalPayloadChangeEvent){
            //do nothing

        }else if(evt instanceof NewSendStreamEvent){
            //do nothing

        }else{
            //unknown event
        }

    }

    /**
     * Manual entry point: it configures log4j from a local properties file and runs the full
     * sequence with the eight-argument constructor. It never calls destroySession.
     */
    public static void main(String[] args) {

        try {
            PropertyConfigurator.configure((new java.net.URL("file:///F:/dev/voip-client/logging.properties")));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Arguments in order: local address, local audio port 3300, local video port 3500, remote
        // address, remote audio port 5500, audio encoding, remote video port 5700, video encoding;
        // both addresses are the same host.
        MediaSessionManager sm = new MediaSessionManager("192.168.15.100", 3300, 3500, "192.168.15.100", 5500, "0", 5700, "26");
        sm.createSession();
        sm.startTransmitting();

    }


}
