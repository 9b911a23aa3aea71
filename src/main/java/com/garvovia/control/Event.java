package com.garvovia.control;

/**
 * Common type for all events. getSource may return null, as it always does for InfoEvent.
 */
public interface Event
{
	/* Gets information about the event */
	public String getInfoMessage();
	
	/* Gets source of the event */
	@SuppressWarnings("rawtypes")
	public Object getSource();
}
