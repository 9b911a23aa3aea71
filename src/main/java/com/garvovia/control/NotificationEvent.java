package com.garvovia.control;

/**
 * Event for a change in a user's status. The message is rebuilt from address and status each time,
 * giving the form "User <address> changed status to <status>".
 */
public class NotificationEvent implements Event
{
	/* Address of the user */
	private String address;
	/* Status of the user */
	private String status;
	/* Source of the event */
	@SuppressWarnings("rawtypes")
	private Object source;

	public NotificationEvent(String address, String status, @SuppressWarnings("rawtypes") Object source)
	{
		this.address = address;
		this.status = status;
		this.source = source;
	}
	
	/* Gets information about the event */
	@Override
	public String getInfoMessage()
	{
		return "User " + address + " changed status to " + status;
	}

	public String getAddress()
	{
		return address;
	}

	public String getStatus()
	{
		return status;
	}

	/* Gets source of the event */
	@SuppressWarnings("rawtypes")
	@Override
	public Object getSource()
	{
		return source;
	}	
}
