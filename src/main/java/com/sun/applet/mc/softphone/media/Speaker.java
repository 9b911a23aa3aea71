package com.sun.applet.mc.softphone.media;

/**
 * A speaker that an AudioServiceProvider hands out.
 */
public interface Speaker
{
}
