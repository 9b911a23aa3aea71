package com.garvovia.media;

import java.io.IOException;
import java.util.HashMap;

import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.Processor;
import javax.media.control.FormatControl;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.protocol.DataSource;
import javax.media.rtp.SendStreamListener;
import javax.media.rtp.event.SendStreamEvent;
import javax.media.rtp.event.StreamClosedEvent;

import org.apache.log4j.Logger;

/**
 * Captures from a device through a JMF Processor that converts enabled tracks to 8 kHz, 8-bit mono
 * audio, hands its output to the MediaManager and starts it.
 */
public class Sender implements SendStreamListener {
  static Logger log = Logger.getLogger(Sender.class);
  private MediaManager mediaManager;
  private MediaLocator device;
  private Processor processor;
  private Object lock = new Object();
  private HashMap encodings;
  private boolean failed;

  public Sender(MediaManager mediaManager, MediaLocator device, String encoding) throws NoDataSourceException, IOException, NoProcessorException {
    this.mediaManager = mediaManager;
    this.device = device;
    DataSource ds = createDataSource();
    // An unknown or non-numeric payload number gives a null format here.
    String format = MediaUtilities.sdpToJmfEncoding(encoding);
    initProcessor(ds, format);
    log.debug("New instance of Sender class has been created.");
  }

  public Sender(MediaManager mediaManager, MediaLocator device) throws NoDataSourceException, IOException {
    this.mediaManager = mediaManager;
    this.device = device;
    DataSource ds = createDataSource();
    initProcessor(ds);
  }

  public void update(SendStreamEvent evt) {
    if (evt instanceof StreamClosedEvent) {
      processor.stop();
      processor.deallocate();
      log.debug("Processor stopped and deallocated");
    }
  }

  private DataSource createDataSource() throws NoDataSourceException,  IOException {
    DataSource ds =  Manager.createDataSource(device);
    log.debug("Created data source for device: " + device.toString());
    return ds;
  }

  /**
   * Creation failures are logged, not thrown to the caller; they leave the processor null.
   */
  private void initProcessor(DataSource ds) {
    try {
      processor = Manager.createProcessor(ds);
    } catch (NoProcessorException e) {
      log.error("Couldn't create processor.",e);
      return;
    } catch (IOException e) {
      log.error("IO problem",e);
      return;
    }
    // Track controls can only be read once the processor is Configured, so this wait must come
    // first.
    boolean result = waitForState(processor,Processor.Configured);
    if (!result) {
        log.fatal("Can't configure processor");
        failed = true;
        return;
    }
    configureProcessor();
  }

  private void initProcessor(DataSource ds, String encoding) throws NoProcessorException, IOException {
    processor = Manager.createProcessor(ds);
    boolean result = waitForState(processor,Processor.Configured);
    if (!result) {
      log.fatal("Can't configure processor");
      failed = true;
      return;
    }


    configureProcessor(encoding);
    log.debug("Processor configured");
  }

  private void configureProcessor(String format) {
    TrackControl[] tracks = processor.getTrackControls();
    log.debug("Configuring processor: found tracks:");
    for (int i = 0; i < tracks.length; i++) {
      // Only enabled tracks that accept a format are converted. All others are disabled so they
      // are not processed.
      if (tracks[i] instanceof FormatControl && tracks[i].isEnabled()) {
        log.debug("track " + i +" format: " + tracks[i].getFormat().toString());
        // 8000 Hz sample rate, 8 bits per sample, 1 channel.
        tracks[i].setFormat(new AudioFormat(format, 8000, 8, 1));
      }else {
        tracks[i].setEnabled(false);
      }
    }
    // The output DataSource exists only after realizing, so on failure this returns before reading
    // it.
    boolean result = waitForState(processor,Processor.Realized);
    if (!result) {
      log.fatal("Cannot realize processor");
      return;
    }

    DataSource ds = processor.getDataOutput();
    mediaManager.setDataSource(ds);
    processor.start();
  }

  private void configureProcessor() {
    TrackControl[] tracks = processor.getTrackControls();
    log.debug("Configuring processor: found tracks:");
    for (int i = 0; i < tracks.length; i++) {
      if (tracks[i] instanceof FormatControl && tracks[i].isEnabled()) {
        log.debug("track " + i +" format: " + tracks[i].getFormat().toString());
        tracks[i].setFormat(new AudioFormat(AudioFormat.ULAW_RTP, 8000, 8, 1));
      }
    else {
        tracks[i].setEnabled(false);
      }
    }
    boolean result = waitForState(processor,Processor.Realized);
    if (!result) {
      log.fatal("Cannot realize processor");
      return;
    }
    DataSource ds = processor.getDataOutput();
    mediaManager.setDataSource(ds);
    processor.start();
  }

  // Moves the processor towards the given state and blocks until it is reached.
  private synchronized boolean waitForState(Processor p, int state) {
    // Each call adds its own listener and removes it again before returning.
    StateListener listener = new StateListener();
    p.addControllerListener(listener);
    // Reset so that only a ControllerClosedEvent during this wait reports failure.
    failed = false;
    switch (state) {
      case Processor.Configured:
        log.debug("Configuring processor");
        p.configure();
        break;
      case Processor.Realized:
        log.debug("Realizing processor");
        p.realize();
        break;
      default:
    }
    // Any controller event wakes the wait, so the state is checked again after each wakeup; the
    // check is made under lock, so an event between the check and the wait still wakes it. A
    // ControllerClosedEvent ends the wait with false. The listener locks only lock, not this, so
    // it can notify while this method holds the instance monitor.
    synchronized (getLock()) {
      while (p.getState() < state && !failed) {
        try {
          // An interrupt ends the wait with false before the state is reached.
          getLock().wait();
        } catch (InterruptedException ie) {p.removeControllerListener(listener); return false;}
      }
    }
    p.removeControllerListener(listener);
    if (failed) {return false;}
    else {return true;}
  }

  private Object getLock() {
    return lock;
  }

  /**
   * Wakes every waiter on each controller event. A ControllerClosedEvent also marks the wait as
   * failed.
   */
  class StateListener implements ControllerListener {

    public void controllerUpdate(ControllerEvent evt) {
      log.debug(evt.toString());
      if (evt instanceof ControllerClosedEvent) {
        log.error(evt.toString());
        failed = true;
      }

      if (evt instanceof ControllerEvent) {
        synchronized (getLock()) {
          getLock().notifyAll();
        }
      }
    }
  }

}
