package com.garvovia.control;

/**
 * Registration codes and call codes are separate groups whose values overlap.
 * REGISTRATION_IN_PROGRESS equals CALL_PENDING, and REGISTRATION_OK equals CALL_IN_PROGRESS.
 */
public class Constants
{
	/* User registration status */
	/* User is trying to log in */
	static public final int REGISTRATION_IN_PROGRESS = 10;
	/* User is logged out */
	static public final int LOGGED_OUT = 15;
	/* User is succesfully logged in */
	static public final int REGISTRATION_OK = 20;
	/* Registration failed */
	static public final int REGISTRATION_FAILED = -10;
	
	/* Call status */
	/* No call */
	static public final int NO_CALL = 0;
	/* Call is pending */
	static public final int CALL_PENDING = 10;
	/* Call in progress */
	static public final int CALL_IN_PROGRESS = 20;
	/* Calling (but not pending) */
	static public final int CALLING = 30;
}
