/*
 * Compile-time speech detector constants: speaking detection is off, and the on and off thresholds
 * are both 1.
 */
package com.garvovia.applet.media;

public class SpeechDetectorSettings {
  public final static boolean DETECT_SPEAKING = false;
  public final static int CN_THRESHOLD = 50;
  public final static double POWER_THRESHOLD_LIMIT = 1.05;
  public final static int ON_THRESHOLD = 1;
  public final static int OFF_THRESHOLD = 1;
}
