package com.garvovia.media;

/**
 * Fixed media parameters. Playback and capture share one format: 8000 Hz, one channel, PCMU.
 */
public class MediaSettings
{
	/**
	 * Flag is set if mediaSource will transmit telepone events
	 */
	public static final boolean SUPPORT_TELEPHONE_EVENT = false;
	
	/**
	 * The sample rate
	 */
	public static final int SPEAKER_SAMPLE_RATE = 8000;
	
	/**
	 * Number of channels
	 */
	public static final int SPEAKER_CHANNELS = 1;
	
	/**
	 * The encoding
	 */
	public static final String ENCODING = "PCMU";
	
	/**
	 * The desired sample rate
	 */
	public static final int MICROPHONE_SAMPLE_RATE = 8000;
	
	/**
	 * Number of channels
	 */
	public static final int MICROPHONE_CHANNELS = 1;
	
	/**
	 * The encoding
	 */
	public static final String TRANSMIT_ENCODING = "PCMU";
	
	/**
	 * Speex specific
	 */
	public static final int SPEEX_QUALITY = 8;
	public static final int SPEEX_COMPLEXITY = 8;
}
