package com.garvovia.control;

/**
 * Event raised when a call is accepted. The constructor does not set the SDP text, so it stays
 * null until setSdpInfo is called.
 */
public class CallAcceptedEvent implements Event
{
	/* Information about the event */
	private String infoMessage;
	/* Source of the event */
	@SuppressWarnings("rawtypes")
	private Object source;
	/* SDP information of the accepted session */
	private String sdpInfo;

	public CallAcceptedEvent(String infoMessage, @SuppressWarnings("rawtypes") Object source)
	{
		this.infoMessage = infoMessage;
		this.source = source;
	}

	/* Gets information about the event */
	@Override
	public String getInfoMessage()
	{
		return infoMessage;
	}
	
	/* Gets source of the event */
	@SuppressWarnings("rawtypes")
	@Override
	public Object getSource()
	{
		return source;
	}
	
	public String getSdpInfo()
	{
		return sdpInfo;
	}

	public void setSdpInfo(String sdpInfo)
	{
		this.sdpInfo = sdpInfo;
	}
}
