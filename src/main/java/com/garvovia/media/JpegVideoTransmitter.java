package com.garvovia.media;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Format;
import javax.media.Manager;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.NotRealizedError;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;

/**
 * Creates a processor to accept a video data source as input. The resulting processor (and its data source output) 
 * can be used in to supply a transmitter like an RTP session with video stream data.
 * JpegVideoTransmitter enables a video stream encoded with the JPEG codec to be transmitted via an RTP session. 
 */

public class JpegVideoTransmitter extends Transmitter {

  public JpegVideoTransmitter(DataSource device)
  throws NoDataSourceException, IOException, NoProcessorException {
    
    processor = Manager.createProcessor(device);
    log.debug("Processor created");
    initProcessor();
    // A processor that failed to configure has no track controls; dataSource then stays null.
    if (!failed) {
      configureProcessor();
    }
    log.debug("New instance of jpeg video transmitter class has been created.");
  }

  /**
   * Video tracks get a JPEG-checked size; any other enabled track takes its first supported format
   * unchanged.
   */
  private void configureProcessor() {

    TrackControl[] tracks;
    tracks = processor.getTrackControls();
    log.debug("Programming processor");
    log.debug("Found tracks:");
    boolean atLeastOneTrack = false;
    for (int i = 0; i < tracks.length; i++) {
      if (tracks[i].isEnabled()) {
        Format[] supported = tracks[i].getSupportedFormats();
        if (supported.length > 0) {
          Format chosen;
          if (supported[0] instanceof VideoFormat) {
            chosen = jpegCheck(tracks[i].getFormat(), new VideoFormat(VideoFormat.JPEG_RTP));
          }
          else {
            chosen = supported[0];
          }
          tracks[i].setFormat(chosen);
          log.debug("Track " + i + " is set to transmit as:");
          log.debug("  " + chosen);
          atLeastOneTrack = true;

        }
        else {
          tracks[i].setEnabled(false);
        }
      }
      else {
        tracks[i].setEnabled(false);
      }
    }
    // With no usable track the processor is not waited on and dataSource stays unassigned.
    if (!atLeastOneTrack) {
      return;
    }

    // On failure dataSource is not assigned and the constructor still returns normally.
    boolean result = waitForState(processor, Processor.Realized);
    if (!result) {
      log.fatal("Cannot realize processor");
      return;
    } 
    else {
      log.debug("Processor realized");
      try {
        dataSource = processor.getDataOutput();
        log.debug("JpegVideoTransmitter:: successfully got DataOutput from processor");
      } 
      catch (NotRealizedError error) {
        log.error("Error getting the data output from processor");
      }
    }
  }

  /**
   * original must be a VideoFormat with a size. The encoding is left null so the intersection
   * takes it, and the other unspecified fields, from supported.
   */
  private Format jpegCheck(Format original, Format supported) {
    int width = 0;
    int height = 0;
    Dimension size = ((VideoFormat) original).getSize();

    Format jpegFmt = new Format("jpeg/rtp");
    if (supported.matches(jpegFmt)) {
      // for jpeg, round width and height down to multiples of 8
      width = (size.width % 8 == 0 ? size.width : (size.width / 8) * 8);
      // Example: 642x481 becomes 640x480.
      height = (size.height % 8 == 0 ? size.height : (size.height / 8) * 8);
    }
    VideoFormat result = new VideoFormat(null, new Dimension(width,height), Format.NOT_SPECIFIED, null, Format.NOT_SPECIFIED);
    Format intersection = result.intersects(supported);
    return intersection;
  }
}
