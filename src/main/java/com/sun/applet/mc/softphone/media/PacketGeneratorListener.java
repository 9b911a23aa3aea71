package com.sun.applet.mc.softphone.media;

/**
 * This interface allows the media layer to advise the
 * softphone manager that a packet generator has completed.
 */
public interface PacketGeneratorListener
{
  /**
   * This method is called when a packet generator has completed.
   *
   */
  public void packetGeneratorDone();
}
