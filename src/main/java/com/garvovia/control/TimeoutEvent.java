package com.garvovia.control;

/**
 * Event for a request that timed out. Unlike the message and source, the request can be replaced
 * later through setRequest.
 */
public class TimeoutEvent implements Event
{
	/* Information about the event */
	private String infoMessage;
	/* Request who timed-out */
	private String request;
	/* Source of the event */
	@SuppressWarnings("rawtypes")
	private Object source;

	public TimeoutEvent(String infoMessage, String request, @SuppressWarnings("rawtypes") Object source)
	{
		this.infoMessage = infoMessage;
		this.request = request;
		this.source = source;
	}

	/* Gets information about the event */
	@Override
	public String getInfoMessage()
	{
		return infoMessage;
	}
	
	public String getRequest()
	{
		return request;
	}

	public void setRequest(String request)
	{
		this.request = request;
	}

	/* Gets source of the event */
	@SuppressWarnings("rawtypes")
	@Override
	public Object getSource()
	{
		return source;
	}
}
