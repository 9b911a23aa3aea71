package com.garvovia.control;

/**
 * Event raised when a call finishes. It carries only the message and source given to the
 * constructor.
 */
public class CallFinishedEvent implements Event
{
	/* Information about the event */
	private String infoMessage;
	/* Source of the event */
	@SuppressWarnings("rawtypes")
	private Object source;

	public CallFinishedEvent(String infoMessage, @SuppressWarnings("rawtypes") Object source)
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
