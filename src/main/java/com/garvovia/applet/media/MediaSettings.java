/*
 * Fixed audio settings: speaker and microphone both use mono PCMU at 8000 Hz, the telephone-event
 * flag is false, and Speex quality and complexity are both 8.
 */
package com.garvovia.applet.media;

public class MediaSettings {
  public final static boolean SUPPORT_TELEPHONE_EVENT = false;

  public final static int SPEAKER_SAMPLE_RATE = 8000;
  public final static int SPEAKER_CHANNELS = 1;
  public final static String ENCODING = "PCMU";

  public final static int MICROPHONE_SAMPLE_RATE = 8000;
  public final static int MICROPHONE_CHANNELS = 1;
  public final static String TRANSMIT_ENCODING = "PCMU";

  public final static int SPEEX_QUALITY = 8;
  public final static int SPEEX_COMPLEXITY = 8;
}
