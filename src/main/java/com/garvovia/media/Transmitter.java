/*
 * Holds a JMF processor and its data source for sending a stream over RTP. Nothing here assigns
 * processor or dataSource, so code outside this class must set them before initProcessor or start.
 * initProcessor drives the processor to Configured and blocks until it gets there. waitForState
 * and the inner StateListener share the lock object and the failed flag: the listener wakes the
 * waiting thread on every controller event and sets failed on a ControllerClosedEvent. Teardown
 * can come from stop() or from a StreamClosedEvent in update, and the stopped flag lets only the
 * first of them release anything.
 */
package com.garvovia.media;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.Processor;
import javax.media.protocol.DataSource;
import javax.media.rtp.SendStreamListener;
import javax.media.rtp.event.SendStreamEvent;
import javax.media.rtp.event.StreamClosedEvent;

import org.apache.log4j.Logger;

public class Transmitter implements SendStreamListener {
  static Logger log = Logger.getLogger(Transmitter.class);

  /**
   * This class never assigns these two fields, so they stay null until other code does.
   */
  protected DataSource dataSource;
  protected Processor processor;
  protected Object lock = new Object();
  /**
   * Set by StateListener on a ControllerClosedEvent, cleared at the start of each waitForState,
   * and left true by initProcessor when configuring fails.
   */
  protected boolean failed;
  /**
   * Flips once from false to true; compareAndSet lets exactly one of stop() and update() do the
   * teardown, even if both run at the same time.
   */
  protected final AtomicBoolean stopped = new AtomicBoolean();

  public Transmitter() throws NoDataSourceException, IOException, NoProcessorException {
  }

  protected void initProcessor() throws NoProcessorException, IOException {
    // processor must already be set, or this throws NullPointerException; the listener added here
    // stays on the processor for every later waitForState.
    processor.addControllerListener(new StateListener());
    boolean result = waitForState(processor,Processor.Configured);
    if (!result) {
        log.fatal("Can't configure processor");
        failed = true;
    } else {
      log.debug("Processor configured");
    }
  }

  public void update(SendStreamEvent evt) {
    if (evt instanceof StreamClosedEvent) {
      log.debug("Stopping transmitter");
      if (!stopped.compareAndSet(false, true)) {
        log.debug("Transmitter already stopped");
        return;
      }
      if (dataSource != null) {
        dataSource.disconnect();
        dataSource = null;
        log.debug("data source disconnected");
      }

      if (processor != null) {
        processor.stop();
        processor.deallocate();
        processor = null;
        log.debug("Processor stopped and deallocated");
      }

      log.debug("Transmitter stopped via update method");

    }
  }

  public void start() {
    log.debug("starting the processor");
    // Needs a processor; after stop() or a StreamClosedEvent the field is null and this call
    // throws NullPointerException.
    processor.start();
    log.debug("Processor started");
  }


  public void stop() {
    log.debug("Stopping transmitter");
    if (!stopped.compareAndSet(false, true)) {
      log.debug("Transmitter already stopped");
      return;
    }
    if (dataSource != null) {
      dataSource.disconnect();
      dataSource = null;
      log.debug("data source disconnected");
    }

    if (processor != null) {
      processor.stop();
      processor.deallocate();
      processor = null;
      log.debug("Processor stopped and deallocated");
    }

    log.debug("Transmitter stopped via stop method");
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  // Moves the processor towards the given state and blocks until it is reached.
  protected synchronized boolean waitForState(Processor p, int state) {
    // Cleared first so that a close seen in an earlier wait does not end this one.
    failed = false;
    switch (state) {
      case Processor.Configured:
        log.debug("Configuring processor");
        processor.configure();
        break;
      case Processor.Realized:
        log.debug("Realizing processor");
        processor.realize();
        break;
      default:
    }
    // Any controller event wakes the wait, so the state is checked again after each wakeup; the
    // check is made under lock, so an event between the check and the wait still wakes it. A
    // ControllerClosedEvent ends the wait with false. An interrupt returns false.
    synchronized (getLock()) {
      while (processor.getState() < state && !failed) {
        try {
          getLock().wait();
        } catch (InterruptedException ie) {return false;}
      }
    }
    if (failed) {return false;}
    else {return true;}
  }

  protected Object getLock() {
    return lock;
  }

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
