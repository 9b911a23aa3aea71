package com.garvovia.media;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Format;
import javax.media.IncompatibleSourceException;
import javax.media.Manager;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;

/**
 * Creates a processor to accept audio and video data source input. The resulting processor 
 * (and its data source output) can be used in to supply a transmitter like an RTP session with video stream data.
 */

public class AudioVideoTransmitter extends Transmitter {

  private String audioFormat;
  private String videoFormat;

  public AudioVideoTransmitter(DataSource audioDevice, DataSource videoDevice, String audioFormat, String videoFormat)
  throws NoDataSourceException, IOException, NoProcessorException, IncompatibleSourceException {

    this.audioFormat = MediaUtilities.sdpToJmfEncoding(audioFormat);
    this.videoFormat = MediaUtilities.sdpToJmfEncoding(videoFormat);
    log.debug("audio format: " + this.audioFormat);
    log.debug("video format: " + this.videoFormat);
    // Merging lets one processor see the audio and video tracks together, so its single data
    // output carries a stream for each kept track.
    DataSource mergingDS = Manager.createMergingDataSource(new DataSource[] { audioDevice, videoDevice });
    processor = Manager.createProcessor(mergingDS);
    log.debug("Processor created");
    initProcessor();
    // A processor that failed to configure has no track controls; dataSource then stays null.
    if (!failed) {
      configureProcessor();
    }
  }

  private void configureProcessor() {

    TrackControl[] tracks = processor.getTrackControls();
    // With no tracks the processor is never waited on and dataSource is left unassigned.
    if (tracks == null || tracks.length < 1) {
      return;
    }
    for (int i = 0; i < tracks.length; i++) {
      Format format = tracks[i].getFormat();
      log.debug(format);
      if (tracks[i].isEnabled()) {
        Format[] supported = tracks[i].getSupportedFormats();
        if (supported.length > 0) {
          // The track type is judged from the first supported format only; a track whose first
          // format is neither video nor audio stays enabled with its format unchanged.
          if (supported[0] instanceof VideoFormat) {

            Dimension size = checkForVideoSizes(tracks[i].getFormat(), new VideoFormat(videoFormat));
            // Only encoding and size are fixed; data length and frame rate stay unspecified. A
            // track that cannot give the requested encoding is not sent.
            if (tracks[i].setFormat(new VideoFormat(videoFormat, size, Format.NOT_SPECIFIED,null, Format.NOT_SPECIFIED)) == null) {
              tracks[i].setEnabled(false);
            }
            else {
              log.debug("Track " + i + " is set to transmit as: " + videoFormat);
            }
          }
          if (supported[0] instanceof AudioFormat) {
            tracks[i].setFormat(new AudioFormat(audioFormat, 8000, 8, 1));
            log.debug("Track " + i + " is set to transmit as: " + audioFormat);
          }
        }
        else {
          tracks[i].setEnabled(false);
        }
      }
      else {
        tracks[i].setEnabled(false);
      }
    }
    // On failure dataSource is left unassigned; a NotRealizedError from getDataOutput reaches the
    // constructor's caller.
    boolean result = waitForState(processor, Processor.Realized);
    if (!result) {
      return;
    } 
    else {
      dataSource = processor.getDataOutput();
    }
  }

  /**
   * original must be a VideoFormat with a size; the size is adjusted only when supported matches
   * jpeg/rtp or h263/rtp, otherwise it is returned as is.
   */
  private Dimension checkForVideoSizes(Format original, Format supported) {

    int width, height;
    Dimension size = ((VideoFormat) original).getSize();

    Format jpegFmt = new Format("jpeg/rtp");
    Format h263Fmt = new Format("h263/rtp");

    if (supported.matches(jpegFmt)) {
      // for jpeg, round width and height down to multiples of 8
      width = (size.width % 8 == 0 ? size.width : (size.width / 8) * 8);
      // Example: 321x243 becomes 320x240.
      height = (size.height % 8 == 0 ? size.height : (size.height / 8) * 8);
    } 
    else if (supported.matches(h263Fmt)) {
      // For H.263, we only support some specific sizes.
      if (size.width < 128) {
        width = 128;
        height = 96;
      } 
      else if (size.width < 176) {
        width = 176;
        height = 144;
      } 
      else {
        width = 352;
        height = 288;
      }
    } 
    else {
      return size;
    }
    return new Dimension(width, height);
  }
}
