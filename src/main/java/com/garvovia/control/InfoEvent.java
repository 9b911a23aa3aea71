package com.garvovia.control;

/**
 * Event that carries only a message. It has no source, so getSource always returns null.
 */
public class InfoEvent implements Event
{
	/* Information about the event */
	private String infoMessage;

	public InfoEvent(String infoMessage)
	{
		this.infoMessage = infoMessage;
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
		return null;
	}
}
