/*
 * Lists a session's registration states, from in progress to logged out.
 */
package com.garvovia.session;

public enum SessionRegistrationState {
	
	REGISTRATION_IN_PROGRESS,
	REGISTRATION_OK,
	REGISTRATION_FAILED,
	LOGGED_OUT;
}
