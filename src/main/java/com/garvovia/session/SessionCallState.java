/*
 * Lists the call states a session can be in, including re-invite.
 */
package com.garvovia.session;

public enum SessionCallState {
	
	NO_CALL,
	CALL_PENDING,
	CALL_IN_PROGRESS,
	CALLING,
	
	REINVITE,

}
