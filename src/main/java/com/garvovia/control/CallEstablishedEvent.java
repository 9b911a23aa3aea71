package com.garvovia.control;

/**
 * Event for an established call, holding the remote party, remote address, media ports, encodings
 * and SDP text. The constructor does not set initializedBy, so it stays null until
 * setInitializedBy is called.
 */
public class CallEstablishedEvent implements Event
{
	/* Remote party of the call */
	private String from;
	/* Remote IP */
	private String remoteIP;
	/* Remote audio port */
	private int remoteAudioPort;
	/* Audio encoding */
	private String audioEncoding;
	/* Remote video port */
	private int remoteVideoPort;
	/* Video encoding */
	private String videoEncoding;
	/* SDP information of the established session */
	private String sdpInfo;
	/* Party which initialized the call */
	private String initializedBy;	
	
	/* Source of the event */
	@SuppressWarnings("rawtypes")
	private Object source;

	public CallEstablishedEvent(String from, String remoteIP, int remoteAudioPort, String audioEncoding, int remoteVideoPort, String videoEncoding, String sdpInfo, @SuppressWarnings("rawtypes") Object source)
	{		
		this.from = from;
		this.remoteIP = remoteIP;
		this.remoteAudioPort = remoteAudioPort;
		this.audioEncoding = audioEncoding;		
		this.remoteVideoPort = remoteVideoPort;
		this.videoEncoding = videoEncoding;
		this.sdpInfo = sdpInfo;		
		this.source = source;
	}

	/* Gets information about the event */
	@Override
	public String getInfoMessage()
	{	
		// The message is built from the remote party on each call. It uses the same text as
		// IncomingCallEvent, so the message alone does not tell the two events apart.
		return "Calling with: " + from;
	}
	
	/* Gets source of the event */
	@SuppressWarnings("rawtypes")
	@Override
	public Object getSource()
	{
		return source;
	}

	public String getFrom()
	{
		return from;
	}

	public String getRemoteIP()
	{
		return remoteIP;
	}
	
	public int getRemoteAudioPort()
	{
		return remoteAudioPort;
	}

	public String getAudioEncoding()
	{
		return audioEncoding;
	}

	public int getRemoteVideoPort()
	{
		return remoteVideoPort;
	}

	public String getVideoEncoding()
	{
		return videoEncoding;
	}

	public String getSdpInfo()
	{
		return sdpInfo;
	}

	public void setSdpInfo(String sdpInfo)
	{
		this.sdpInfo = sdpInfo;
	}
	
	public String getInitializedBy()
	{
		return initializedBy;
	}

	public void setInitializedBy(String initializedBy)
	{
		this.initializedBy = initializedBy;
	}
}
