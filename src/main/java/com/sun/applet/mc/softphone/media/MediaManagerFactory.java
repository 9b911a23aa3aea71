package com.sun.applet.mc.softphone.media;

/**
 * This class provides a singleton media layer service.
 *
 *
 */
public class MediaManagerFactory
{

  /**
   * Cached instance, replaced on every call with reuse set to false.
   */
  private static MediaManager mediaManager;

  private MediaManagerFactory()
  {
  }

  /**
   * Get the singleton mediamanager service.
   * 
   * @return the media manager singleton instance
   */
  public static MediaManager getInstance()
  {
    return getInstance(true);
  }

  /**
   * Get the media manager; with <code>false</code> a new instance
   * is created even if one already exists.
   */
  public static MediaManager getInstance(boolean reuse)
  {
    // With reuse false, a new instance is always created and overwrites the cached one.
    if (reuse == true && mediaManager != null)
      return mediaManager;

    // Class name of the media manager implementation
    String name = "com.sun.applet.mc.softphone.media.MediaManager";

    try
    {
      Class clazz = Class.forName(name);

      mediaManager = (MediaManager) clazz.newInstance();
    }
    catch (Exception e1)
    {
      // On failure the cache is cleared and null is returned, so the next call tries again.
      mediaManager = null;
      e1.printStackTrace();
    }

    return mediaManager;
  }
  }
