package com.garvovia.media;

import java.io.IOException;

import javax.media.Manager;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.NotRealizedError;
import javax.media.Processor;
import javax.media.control.FormatControl;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.protocol.DataSource;

import org.apache.log4j.Logger;

/**
 * Creates a processor to accept a <code>DataSource</code> (an audio capture device) as input source. 
 * The resulting processor (and its data output) can be used to supply a transmitter such as an RTP session with data.
 */

public class AudioTransmitter extends Transmitter {

  static Logger log = Logger.getLogger(AudioTransmitter.class);
  
  private String format;
  
  public AudioTransmitter(DataSource device, String encoding) throws NoDataSourceException, IOException, NoProcessorException {
    // Converts the SDP encoding name to a JMF encoding once; configureProcessor applies it to
    // every audio track it keeps.
    this.format = MediaUtilities.sdpToJmfEncoding(encoding);
    processor = Manager.createProcessor(device);
    log.debug("Processor created");
    initProcessor();
    // A processor that failed to configure has no track controls; dataSource then stays null.
    if (!failed) {
      configureProcessor(format);
    }
    log.debug("New instance of audio transmitter class has been created.");
  }
  
  private void configureProcessor(String format) {
    TrackControl[] tracks = processor.getTrackControls();
    log.debug("Programming processor");
    log.debug("Found tracks:");
    for (int i = 0; i < tracks.length; i++) {
      // Only tracks that can change format and are still enabled are kept; all others are disabled
      // so they do not reach the data output.
      if (tracks[i] instanceof FormatControl && tracks[i].isEnabled() ) {
        log.debug("track " + i +  " format: " + tracks[i].getFormat().toString());
        // Every kept track is set to 8000 Hz, 8-bit, mono in the converted encoding.
        tracks[i].setFormat(new AudioFormat(format, 8000, 8, 1));
      }
      else {
        tracks[i].setEnabled(false);
      }
    }
    // On failure the method only logs; dataSource is not assigned here and the constructor still
    // returns normally.
    boolean result = waitForState(processor, Processor.Realized);
    if (!result) {
      log.fatal("Cannot realize processor");
      return;
    } 
    else {
      log.debug("Processor realized");
      try {
        dataSource = processor.getDataOutput();
        log.debug("AudioTransmitter:: successfully got DataOutput from processor");
      } 
      catch (NotRealizedError ex) {
        log.error("Error getting the data output from processor");
      }
    }
  }
}
