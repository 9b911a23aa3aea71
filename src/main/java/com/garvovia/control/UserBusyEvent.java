package com.garvovia.control;

/**
 * Event for a busy callee. The constructor does not set the busy address, so it stays null until
 * setAddress is called.
 */
public class UserBusyEvent implements Event
{
	/* Information about the event */
	private String infoMessage;
	/* Source of the event */
	@SuppressWarnings("rawtypes")
	private Object source;
	/* Address which is busy on the phone */
	private String address;
	
	public UserBusyEvent(String infoMessage, @SuppressWarnings("rawtypes") Object source)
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

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}
}
