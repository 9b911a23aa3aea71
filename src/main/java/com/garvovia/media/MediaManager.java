package com.garvovia.media;

import com.garvovia.control.Controller;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.media.CannotRealizeException;
import javax.media.CaptureDeviceInfo;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSourceException;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.cdm.CaptureDeviceManager;
import javax.media.format.AudioFormat;
import javax.media.format.UnsupportedFormatException;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.InvalidSessionAddressException;
import javax.media.rtp.Participant;
import javax.media.rtp.RTPControl;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.SessionListener;
import javax.media.rtp.event.NewParticipantEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemotePayloadChangeEvent;
import javax.media.rtp.event.SessionEvent;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Controller class which performs:
 * 
 * 1) resolves audio/video capture devices and creates data source to be transmitted or played back
 * 2) creates RTP audio/video sessions with specified encodings and connects them to known peers.
 *  
 */

public class MediaManager implements SessionListener, ReceiveStreamListener {
  
  /**
   * Registers itself as session and receive-stream listener on every RTPManager made in
   * startStreaming.
   */
  static Logger log = Logger.getLogger(MediaManager.class);

  private Controller control;
  private Transmitter audioTransmitter;
  private Transmitter videoTransmitter;
  /**
   * One manager per pushed stream; stays null until startStreaming gets past its data source
   * check, and destroySession skips it while null.
   */
  private RTPManager rtpManagers[];
  private ArrayList sendStreams = new ArrayList();
  /**
   * Refers to the player of the latest received stream only; each new receive stream replaces it,
   * so volume calls reach just that one. playStreams holds them all for destroySession.
   */
  private PlayStream ps;
  private ArrayList playStreams = new ArrayList();
  private Sender sender;
  
  private String remoteAddress; 
  private int remoteAudioPort;
  private int remoteVideoPort;
  private String localAddress;
  private int localAudioPort;
  private int localVideoPort;
  private String audioEncoding;
  private String videoEncoding;
  private DataSource dataSource;
  
  /**
   * Shared by all instances and set only by initSounds; while a player is unset its tone methods
   * do nothing.
   */
  static Player ringTonePlayer;
  static Player busyTonePlayer;

 /**
  * Constructor 
  *  
  * @param localAddress ip address representing network interface of local machine to be used for communication 
  * @param localPort port on which to receive data 
  * @param remoteAddress ip address of the remote party to send data to 
  * @param remotePort port on which to send data to 
  * @param audioEncoding audio encoding used for media transmission 
  */
  public MediaManager(String localAddress, int localPort,  String remoteAddress, int remotePort, String audioEncoding) 
  { 
  
    // Audio-only form: video ports stay 0 and the video encoding stays null.
    this.localAddress = localAddress;
    this.localAudioPort = localPort;
    this.remoteAddress = remoteAddress;
    this.remoteAudioPort = remotePort;    
    this.audioEncoding = audioEncoding;
    control = Controller.getInstance();
  }
   
  /**
  * Constructor 
  *  
  * @param localAddress ip address representing network interface of local machine to be used for communication 
  * @param localAudioPort port on which to receive audio data
  * @param localVideoPort port on which to receive video data 
  * @param remoteAddress ip address of the remote party to send data to 
  * @param remoteAudioPort port on which to send audio data to
  * @param audioEncoding audio encoding used for media transmission 
  * @param remoteVideoPort port on which to send video data to
  * @param videoEncoding video encoding used for media transmission 
  */
  public MediaManager(String localAddress, int localAudioPort, int localVideoPort, String remoteAddress, int remoteAudioPort, String audioEncoding,  
  int remoteVideoPort, String videoEncoding) { 
  
    this.localAddress = localAddress;
    this.localAudioPort = localAudioPort;
    this.localVideoPort = localVideoPort;
    this.remoteAddress = remoteAddress;
    this.remoteAudioPort = remoteAudioPort;     
    this.audioEncoding = audioEncoding;
    this.remoteVideoPort = remoteVideoPort;    
    this.videoEncoding = videoEncoding;
    control = Controller.getInstance();
  }
  
  /**
  * Creates audio capture device 
  *  
  * @return data source representing the audio capture device to be used for media transmission
  */
  public static DataSource getAudioDevice() { 
   
      // Picks the first device in list order that offers any audio format; the LinkedHashSet keeps
      // that order and drops repeat adds from a device with several audio formats.
      Vector allDevices = new Vector();
      allDevices = CaptureDeviceManager.getDeviceList();
      Set audioDevices = new LinkedHashSet();
      CaptureDeviceInfo cdi = null;
      Format[] formats;
      Iterator iterator = allDevices.iterator();
    
      while (iterator.hasNext()) {
          cdi = (CaptureDeviceInfo) iterator.next();
          log.debug(cdi.getName());
          formats = cdi.getFormats();
          for (int i = 0; i < formats.length; i++) {
            if (formats[i] instanceof AudioFormat) {
                audioDevices.add(cdi);
            }
          }
      }
      
      // Returns null when no audio device exists or its data source cannot be created, so callers
      // must check.
      if (audioDevices.isEmpty()) {
          return null;
      }
    
      cdi = (CaptureDeviceInfo) audioDevices.iterator().next();
    
      DataSource ds = null;
      try {
          ds = Manager.createDataSource(cdi.getLocator());
      } 
      catch (NoDataSourceException e) {
          log.error("Can't create data source for audio device", e);
          return null;
      } 
      catch (IOException e) {
          log.error("Can't create data source for audio device", e);
          return null;
      }
    
      log.debug("Created data source for device: " +  cdi.getName());

      return ds;
  }
  
  /**
  * Creates video capture device 
  *  
  * @return data source representing the video capture device to be used for media transmission
  */
  public static DataSource getVideoDevice() {

      Vector allDevices = new Vector();
      allDevices = CaptureDeviceManager.getDeviceList();
      Set videoDevices = new LinkedHashSet();
      CaptureDeviceInfo cdi = null;
      Format[] formats;
      Iterator iterator = allDevices.iterator();
    
      while (iterator.hasNext()) {
          cdi = (CaptureDeviceInfo) iterator.next();
          log.debug(cdi.getName());
          formats = cdi.getFormats();
          for (int i = 0; i < formats.length; i++) {
            if (formats[i] instanceof VideoFormat) {
                videoDevices.add(cdi);
            }
          }
      }
    
      // Returns null when no video device exists or its data source cannot be created, so callers
      // must check.
      if (videoDevices.isEmpty()) {
          return null;
      }
    
      cdi = (CaptureDeviceInfo) videoDevices.iterator().next();
    
      DataSource ds = null;
      try {
          ds = Manager.createDataSource(cdi.getLocator());
      } 
      catch (NoDataSourceException e) {
          log.error("Can't create data source for video device", e);
          return null;
      } 
      catch (IOException e) {
          log.error("Can't create data source for video device", e);
          return null;
      }
    
      log.debug("Created data source for device: " +  cdi.getName());

      return ds;
  }

  /**
  * Initializes ring and busy tones from the specified path end creates their respective players 
  */
  public static void initSounds(String codebase) {

      // A codebase not ending in "/" loses its query part: "/app/?id=1" becomes "/app/"; one
      // without a query loses its last segment: "/app/page.html" becomes "/app/".
      if (!codebase.endsWith("/")) {
        codebase = codebase.substring(0, codebase.contains("?") ? codebase.lastIndexOf("?")
            : codebase.lastIndexOf("/") + 1);
      }
      log.debug("searching for audio files in " +  codebase + "audio" ); 

      MediaLocator ring = new MediaLocator(codebase + "audio" + "/" + "ring.wav");
      MediaLocator busy = new MediaLocator(codebase + "audio" + "/" + "busy.wav");

      try {
        // The URL is only logged; a malformed one prints a trace and loading goes on.
        log.debug(ring.getURL());
      } 
      catch (MalformedURLException e1) {
      e1.printStackTrace();
      }
      
    DataSource ringDS;
    DataSource busyDS;
    
    try {
      // Both players are realized in one try, so a ring tone failure leaves busyTonePlayer unset
      // as well.
      ringDS = Manager.createDataSource(ring);
      ringTonePlayer = Manager.createRealizedPlayer(ringDS);

      busyDS =Manager.createDataSource(busy);
      busyTonePlayer = Manager.createRealizedPlayer(busyDS); 

    } 
    catch (NoDataSourceException e) {
      log.fatal("Can't create data source for sounds", e);
    } 
    catch (IOException e) {
      log.fatal("IO error", e);
    } 
    catch (NoPlayerException e) {
      log.fatal("Can't create player for ring tone", e);
    } 
    catch (CannotRealizeException e) {
      log.fatal("Cannot realize player", e);
    }
  }
  
  /**
  * Starts busy tone 
  */
  public static void startBusyTone() {
    // Starting a deallocated player takes it through realize and prefetch again.
    if (busyTonePlayer == null) return;
    busyTonePlayer.start();
    log.debug("Busy tone started");
  }
  
  /**
  * Stops busy tone 
  */
  public static void stopBusyTone() { 
    // Only a started player is stopped; deallocate frees its resources, so the next start has to
    // acquire them again.
    if (busyTonePlayer != null && busyTonePlayer.getState() == javax.media.Controller.Started) {
      busyTonePlayer.stop();
      busyTonePlayer.deallocate();
      log.debug("busy tone stopped");
    }
  }
  
  /**
  * Starts ring tone 
  */
  public static void startRingTone() { 
    if (ringTonePlayer == null) return;
    ringTonePlayer.start();
    log.debug("ring tone started");
  }
  
  /**
  * Stops ring tone 
  */
  public static void stopRingTone() {
    if (ringTonePlayer != null && ringTonePlayer.getState() == javax.media.Controller.Started) {
      ringTonePlayer.stop();
      ringTonePlayer.deallocate();
      log.debug("ring tone stopped");
    }
  }
  
  /**
  * Gets voice volume 
  */
  public float getVoiceVolume() {
     // Returns 0 until a receive stream has arrived.
     if (ps == null) return 0;
     return ps.getVolume();
  }

  /**
  * Sets voice volume 
  *
  * @param ratio value of new voice volume to be set (between 0 and 1)
  */
  public void setVoiceVolume(float ratio) {
     if (ps != null) {
        ps.setVolume(ratio);
     }
  }
  
  /**
  * Placeholder for other initialization actions 
  */
  public void createAudioSession() { }
  
  
  /**
  * Sets DataSource to be transmitted as RTP 
  */
  public void setDataSource(DataSource ds)
  {
    dataSource = ds;
  }
  
  /**
  * Creates RTP session from the data source and sets its peer address 
  */
  public void startStreaming() 
  {  
      if (dataSource == null) 
      {
        log.fatal("Data Source wasn't created.");
        return;
      }
      // dataSource must be a PushBufferDataSource, such as a processor's output, or this cast
      // throws.
      PushBufferDataSource pbds = (PushBufferDataSource) dataSource;
      PushBufferStream pbss[] = pbds.getStreams();
      log.debug("Created " + pbss.length + " streams");
      // Stream i of the data source gets its own manager and its own port pair: a video stream the
      // video ports, an audio stream the audio ports stepped up by 2*i.
      rtpManagers = new  RTPManager[pbss.length];
      for (int i = 0; i < pbss.length; i++) {
            try 
            {
                rtpManagers[i] = RTPManager.newInstance();
                
                boolean video = pbss[i].getFormat() instanceof VideoFormat;
                int port = video ? remoteVideoPort : remoteAudioPort + 2 * i;
                int localPort = video ? localVideoPort : localAudioPort + 2 * i;
                
                SessionAddress destAddr = 
                  new SessionAddress( InetAddress.getByName(remoteAddress), port);
                SessionAddress localAddr = 
                  new SessionAddress( InetAddress.getByName(localAddress), localPort);
                   
                // The manager has to be initialized with the local address before a target can be
                // added.
                rtpManagers[i].initialize(localAddr);
                rtpManagers[i].addSessionListener(this);
                rtpManagers[i].addReceiveStreamListener(this);
                rtpManagers[i].addTarget(destAddr);     
                log.debug("Created RTP session at local port " + localPort + " to: " + 
                      remoteAddress + " " + port);
                    
                if (sender != null) rtpManagers[i].addSendStreamListener(sender);
                log.debug("Registering StreamListener");
                   
                SendStream sendStream = rtpManagers[i].createSendStream(dataSource, i);
                sendStream.start();
                sendStreams.add(sendStream);
              
        }
        catch (UnknownHostException ex) {
          // A failure only logs and reports to the controller; the loop carries on with the next
          // stream.
          log.fatal("Cannont resolve ip address", ex);
          control.processException(ex);
          
        }
        catch (InvalidSessionAddressException ex) {
          log.fatal("Can't open address or port", ex);
          control.processException(ex);
        }
        catch (UnsupportedFormatException ex) {
          log.fatal("Format not supported", ex);
          control.processException(ex);
        }
        catch (IOException ex) {
          log.fatal("IO error", ex);
          control.processException(ex);
        }
      }
  }
  
  /**
  * Stops playback and streaming 
  */
  public void destroySession() 
  {
    if (ps == null) {
      log.debug("Player wasn't playing");
    }
    else { 
      for (int i = 0; i < playStreams.size(); i++) ((PlayStream) playStreams.get(i)).stop();
      
    }
    // Each send stream is stopped on its own; an IOException on one is reported and the rest are
    // still stopped.
    Iterator iterator = sendStreams.iterator();
    while (iterator.hasNext()) 
    {
        SendStream stream = (SendStream) iterator.next();
        try 
        {
           stream.stop();
           
           log.debug("Stream stopped.");
           log.debug("Bytes transmitted: " + 
           stream.getSourceTransmissionStats().getBytesTransmitted());
          
        } catch (IOException ex) {
          log.error("Error stopping stream", ex);
          control.processException(ex);
        }
    }
      
    if (rtpManagers != null) 
    {
        for (int i = 0; i < rtpManagers.length; i++) 
        {
              // The text is passed along as the reason the session targets are closed.
              rtpManagers[i].removeTargets("User hanged up");
              rtpManagers[i].removeSessionListener(this);
              rtpManagers[i].dispose();
        }
    }
  }
  
  /**
  * Reaction to RTP session events 
  * 
  * @param evt RTP session event
  */
  public void update(SessionEvent evt) {
    if ((evt instanceof NewParticipantEvent)) {
       Participant part = ((NewParticipantEvent)evt).getParticipant();
       log.debug("A new participant had just joined: " + part.getCNAME());
     } 
  }
   
  /**
  * Reaction to RTP receive stream events 
  * 
  * @param evt RTP stream event
  */
  public void update(ReceiveStreamEvent evt) {

    evt.getParticipant(); 
    ReceiveStream stream = evt.getReceiveStream();  
   
    if (evt instanceof RemotePayloadChangeEvent) 
    {
      // A payload change is only logged; the current player keeps its format.
      log.debug("Received an RTP PayloadChangeEvent, not supported cannot handle payload change.");
    }
    else if (evt instanceof NewReceiveStreamEvent) 
    {
      try 
      {
        stream = evt.getReceiveStream();
        DataSource ds = stream.getDataSource();
      
        // Playback starts asynchronously and replaces the previous ps, whose player keeps running
        // until destroySession.
        ps = new PlayStream(stream);
        playStreams.add(ps);
        ps.start();
         
        // Find out the formats.
        RTPControl ctl = (RTPControl) ds.getControl("javax.media.rtp.RTPControl");
        
        // The stream's data source may offer no RTPControl, so the format is logged only when one
        // exists.
        if (ctl != null) {
            log.debug("Recevied new RTP stream: " + ctl.getFormat());
        }
        else {
            log.debug("Recevied new RTP stream");
        }
        Player p = Manager.createPlayer(ds);
        if (p == null) {
            return;
        }
      } 
      catch (NoPlayerException ex) {
        log.error("player doesn't exist", ex);
        control.processException(ex);
        
      } 
      catch (IOException ex) {
        log.error("NewReceiveStreamEvent exception ", ex);
        control.processException(ex);
      }
    }
  }

  //controller handles player states of incoming rtp stream
  class PlayStream implements ControllerListener {
    private Player player;
    private ReceiveStream stream;

    PlayStream(ReceiveStream stream) {
      this.stream = stream;
    }

    void start() { 
      
        DataSource ds = stream.getDataSource();
        try {
          player = Manager.createPlayer(ds);
          player.addControllerListener(this);
          player.realize();
        }
        catch (NoPlayerException e) {
          log.fatal("Can't create player", e);
          control.processException(e);
        }
        catch (IOException e) {
          log.fatal("IO error", e);
          control.processException(e);
        }
    }

    /**
     * Does nothing if createPlayer failed in start(), which leaves player null.
     */
    void stop() {
        if (player == null) return;
        player.stop();
        player.deallocate();
        player.removeControllerListener(this);
    }

    float getVolume()
    {
      // Expects the player to expose a GainControl.
      if (player == null) return 0;
      return player.getGainControl().getLevel();
    }

    void setVolume(float ratio)
    {
      if (player == null) return;
      player.getGainControl().setLevel(ratio);
    }
    
    public void controllerUpdate(ControllerEvent evt) {
      log.debug(evt.toString());
      if (evt instanceof RealizeCompleteEvent) {
        player.prefetch();
      }
      else if (evt instanceof PrefetchCompleteEvent) {
        player.start();
      }
      // Checked apart from the else-if chain because an error event is neither completion event;
      // the player is then torn down and stops listening.
      if (evt instanceof ControllerErrorEvent) {
        player.stop();
        player.deallocate();
        player.removeControllerListener(this);
        log.error("Receiver internal error " + evt);
      }
    }
  }

  public static void main(String args[]) 
  {
      // Only configures logging from logging.properties, resolved against the working directory.
      PropertyConfigurator.configure("logging.properties");
      log.debug("Applicaton started.");
  }

}
