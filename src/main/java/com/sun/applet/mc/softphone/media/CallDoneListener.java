package com.sun.applet.mc.softphone.media;

/**
 * This interface allows the media layer to advise the
 * softphone manager when a call has ended.
 */
public interface CallDoneListener
{

  /**
   * This method is called when the call has ended.
   *
   */
  public void callDone();
}
