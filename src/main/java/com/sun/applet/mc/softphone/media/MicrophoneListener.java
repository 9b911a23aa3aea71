package com.sun.applet.mc.softphone.media;

/**
 * The microphone listener is notified whenever there is
 * audio data from the local microphone.
 *
 */
public interface MicrophoneListener
{

  /**
   * This method is called for each frame of captured microphone data.
   *
   * @param data The microphone data.
   * @param format The audio format of the data.
   * @param len The length of the data frame in bytes.
   */
  public void microphoneData(byte[] data, int format, int len);
}
