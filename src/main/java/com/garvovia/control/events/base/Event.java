/*
 * Contract for an event that supplies an info message and the object it came from.
 */
package com.garvovia.control.events.base;

public interface Event
{
	String getInfoMessage();
    Object getSource();
}
