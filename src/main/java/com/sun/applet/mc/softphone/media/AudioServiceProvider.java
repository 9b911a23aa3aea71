package com.sun.applet.mc.softphone.media;

import java.io.IOException;

/**
 * The service provider can provide audio input and audio output.
 *
 */
public interface AudioServiceProvider
{

  /**
   * Initialize Audio capabilities.
   *
   * @param micCount Number of microphones.
   * @param speakerCount Number of speakers.
   * @param audioInputChannels Number of audio input channels.
   * @param audioOutputChannels Number of audio output channels.
   * @param frameSize Frame size in bytes.
   * @param sampleRate Sample rate in samples/second.
   * @exception IOException
   */
  public abstract void initialize(int micCount, int speakerCount,
                                  int audioInputChannels,
                                  int audioOutputChannels,
                                  int frameSize, int sampleRate)
      throws IOException;

  /**
   * Implement this method to shut down audio hardware.
   *
   */
  public abstract void shutdown();

  /**
   * Implement this method to provide a Speaker instance.
   * @return a Speaker instance.
   *
   */
  public abstract Speaker getSpeaker();

  /**
   * Implement this method to return an array of the local
   * speaker configurations. Remote speaker configurations
   * are not reported.
   * @return The local speaker configurations, null if there are none.
   *
   */
  public abstract String[] getSpeakerList();

  /**
   * Implement this method to provide a Microphone instance.
   * @return a Microphone instance.
   *
   */
  public abstract Microphone getMicrophone();

  /**
   * Implement this method to return an array of the local
   * microphone configurations. Remote microphone configurations
   * are not reported.
   * @return the local microphone configurations, null if there are none.
   *
   */
  public abstract String[] getMicrophoneList();

}
