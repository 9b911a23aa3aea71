/*
 * Plays the ring and busy tones from ring.wav and busy.wav in an audio folder under the given
 * codebase. The constructor derives that folder, builds both players already realized and attaches
 * a listener to each; the start and stop methods then drive them. The ring tone repeats until it
 * is stopped. The busy tone plays once per start and is rewound at its end, so the next start
 * begins from the top.
 */
package com.garvovia.media;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.media.CannotRealizeException;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSourceException;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.Time;
import javax.media.protocol.DataSource;

import org.apache.log4j.Logger;

public class TonePlayer {
  static Logger log = Logger.getLogger(TonePlayer.class);
  private Player ringTonePlayer;
  private Player busyTonePlayer;

  public TonePlayer(String codebase) {
    if (!codebase.endsWith("/")) { //the parameter is URL: its query part, else its last segment, goes
      // Without a query the trailing file name is cut, so "base/app/index.html" becomes
      // "base/app/"; a codebase already ending in "/" is used as is.
      codebase = codebase.substring(0,codebase.contains("?") ? codebase.lastIndexOf("?")
          : codebase.lastIndexOf("/") + 1);
    }

    log.debug("searching for audio files in " + codebase + "audio");
    MediaLocator ring = new MediaLocator(codebase + "audio" + "/" + "ring.wav");
    MediaLocator busy = new MediaLocator(codebase + "audio" + "/" + "busy.wav");
    try {
      log.debug(ring.getURL());
      log.debug(busy.getURL());
    } catch (MalformedURLException e1) {
      // A malformed URL only affects these log lines; player creation below still runs.
      e1.printStackTrace();
    }
    // Players are created already realized so start() plays without delay. Any failure here is
    // logged and skips the remaining player creation; a tone without its player stays silent.
    try {
      DataSource ringDS = Manager.createDataSource(ring);
      // A failure on the ring tone leaves both players null, since the busy steps are never
      // reached.
      ringTonePlayer = Manager.createRealizedPlayer(ringDS);
      DataSource busyDS = Manager.createDataSource(busy);
      busyTonePlayer = Manager.createRealizedPlayer(busyDS);
    } catch (NoDataSourceException e) {
      log.fatal("Can't create data source for sounds",e);
    } catch (IOException e) {
      log.fatal("IO error",e);
    } catch (NoPlayerException e) {
      log.fatal("Can't create player for ring tone",e);
    } catch (CannotRealizeException e) {
      log.fatal("Cannot realize player",e);
    }

    // Listeners are attached only to players that were created, so a failed tone gets neither
    // sound nor looping.
    if (ringTonePlayer != null) ringTonePlayer.addControllerListener(new RingToneListener());
    if (busyTonePlayer != null) busyTonePlayer.addControllerListener(new BusyToneListener());
  }

  public void startBusyTone() {
    if (busyTonePlayer == null) return;
    busyTonePlayer.start();
    log.debug("busy tone started");
  }

  public void stopBusyTone() {
    // Acts only on a started player, so calling it when the tone is idle or absent does nothing.
    if(busyTonePlayer != null && busyTonePlayer.getState() == Player.Started) {
      busyTonePlayer.stop();
      busyTonePlayer.deallocate();
      // Deallocating and then rewinding to zero makes the next startBusyTone play from the
      // beginning.
      busyTonePlayer.setMediaTime(new Time(0));
      log.debug("busy tone stopped");
    }
  }

  public void startRingTone() {
    if (ringTonePlayer == null) return;
    ringTonePlayer.start();
    log.debug("ring tone started");
  }

  public void stopRingTone() {
    // Uses the same stop, release and rewind sequence as stopBusyTone.
    if(ringTonePlayer != null && ringTonePlayer.getState() == Player.Started) {
      ringTonePlayer.stop();
      ringTonePlayer.deallocate();
      ringTonePlayer.setMediaTime(new Time(0));
      log.debug("ring tone stopped");
    }
  }

  class RingToneListener implements ControllerListener {

    public void controllerUpdate(ControllerEvent evt) {
      if (evt instanceof EndOfMediaEvent) {
        // Loop the ring tone
        ringTonePlayer.setMediaTime(new Time(0));
        // Restarting after the rewind is what makes the ring repeat until stopRingTone.
        ringTonePlayer.start();
        log.debug("ring tone player rewind to the begining");
      } else if (evt instanceof ControllerErrorEvent) {
        log.error(((ControllerErrorEvent)evt).getMessage());
      }
    }
  }

  class BusyToneListener implements ControllerListener {

    public void controllerUpdate(ControllerEvent evt) {
      if (evt instanceof EndOfMediaEvent) {
        // Only rewinds; the busy tone does not restart itself, so each startBusyTone plays it
        // once.
        busyTonePlayer.setMediaTime(new Time(0));
        log.debug("busy tone player rewind to the begining");
      } else if (evt instanceof ControllerErrorEvent) {
        log.error(((ControllerErrorEvent)evt).getMessage());
      }
    }
  }

}
