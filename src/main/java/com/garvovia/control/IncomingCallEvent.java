package com.garvovia.control;

/**
 * Event for an incoming call, holding the caller, remote address, media ports, encodings, SDP text
 * and a flag that tells which kind of event this is. The flag and the SDP text can be replaced
 * after construction.
 */
public class IncomingCallEvent implements Event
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
	/* SDP information of the incoming session */
	private String sdpInfo;
	/* Flag which defines type of the event */
	private String flag;	
	/* Source of the event */
	@SuppressWarnings("rawtypes")
	private Object source;

	public IncomingCallEvent(String from, String remoteIP, int remoteAudioPort, String audioEncoding, int remoteVideoPort, String videoEncoding, String sdpInfo,String flag, @SuppressWarnings("rawtypes") Object source)
	{		
		this.from = from;
		this.remoteIP = remoteIP;
		this.remoteAudioPort = remoteAudioPort;
		this.audioEncoding = audioEncoding;		
		this.remoteVideoPort = remoteVideoPort;
		this.videoEncoding = videoEncoding;
		this.sdpInfo = sdpInfo;
		this.flag = flag;
		this.source = source;
	}

	/* Gets information about the event */
	@Override
	public String getInfoMessage()
	{	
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

	public String getFlag()
	{
		return flag;
	}

	public void setFlag(String flag)
	{
		this.flag = flag;
	}	
}
