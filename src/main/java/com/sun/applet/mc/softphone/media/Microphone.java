package com.sun.applet.mc.softphone.media;

/**
 * A microphone that an AudioServiceProvider hands out.
 */
public interface Microphone
{
}
