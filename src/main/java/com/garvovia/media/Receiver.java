/*
 * Plays one incoming media stream through a JMF Player built from a DataSource or a MediaLocator.
 * The constructor only asks for realization. When the RealizeCompleteEvent arrives,
 * controllerUpdate takes any visual component, hands it to the session manager and starts
 * playback. A controller error stops and deallocates the player, while stop() also closes it.
 */
package com.garvovia.media;

import java.awt.Component;
import java.io.IOException;

import javax.media.CannotRealizeException;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.protocol.DataSource;

import org.apache.log4j.Logger;

public class Receiver implements ControllerListener{
  static Logger log = Logger.getLogger(Receiver.class);

  private MediaSessionManager sessionManager;
  private Player player;
  /**
   * Stays null until realization completes, and stays null for streams without video.
   */
  private Component visualComponent;

  public Receiver(DataSource source, MediaSessionManager manager) throws NoPlayerException, CannotRealizeException, IOException {
    this.sessionManager = manager;
    player = Manager.createPlayer(source);
    player.addControllerListener(this);
    // realize() returns at once; playback begins in controllerUpdate, not here.
    player.realize();
    log.debug("An instance of Receiver class has been created.");
  }

  public Receiver(MediaLocator source, MediaSessionManager manager) throws NoPlayerException, CannotRealizeException, IOException {
    this.sessionManager = manager;
    player = Manager.createPlayer(source);
    player.addControllerListener(this);
    player.realize();
    log.debug("An instance of Receiver class has been created.");
  }

  public void start() {
    player.start();
    log.debug("Receiver started.");
  }

  public void stop() {
    player.stop();
    player.deallocate();
    // After close this Receiver's player is finished, so playing again needs a new Receiver.
    player.close();
    player.removeControllerListener(this);
    log.debug("Receiver stopped.");
  }

  /**
   * The player's gain control; the player must be realized.
   */
  public javax.media.GainControl getGainControl() {
    return player.getGainControl();
  }

  public Component getVisualComponent() {
    return visualComponent;
  }

  public void controllerUpdate(ControllerEvent evt) {
    if (evt instanceof RealizeCompleteEvent) {
      Player p = (Player) evt.getSourceController();
      if (p.getVisualComponent() != null) {
        visualComponent = p.getVisualComponent();
        log.debug("Got the visual component");
        // Only streams with a visual component notify the session manager; audio-only streams go
        // straight to start().
        sessionManager.videoStreamMapped(visualComponent);
      }
      player.start();
      log.debug("Started playing received stream");
    }

    if (evt instanceof ControllerErrorEvent) {
      // Unlike stop(), this path does not close the player.
      player.stop();
      player.deallocate();
      player.removeControllerListener(this);
      log.error("Receiver internal error " + evt);
    }
  }
}
