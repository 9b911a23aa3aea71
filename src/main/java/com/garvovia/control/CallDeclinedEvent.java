package com.garvovia.control;

/**
 * Event raised when a call is declined. It carries only the message and source given to the
 * constructor.
 */
public class CallDeclinedEvent implements Event
{
	/* Information about the event */
	private String infoMessage;
	/* Source of the event */
	@SuppressWarnings("rawtypes")
	private Object source;

	public CallDeclinedEvent(String infoMessage, @SuppressWarnings("rawtypes") Object source)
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
}
