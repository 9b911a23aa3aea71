package com.garvovia.presence;

import javax.sip.Dialog;

/**
 * A user who watches our presence: the sender of a SUBSCRIBE we accepted, with the dialog in
 * which presence NOTIFYs are sent to him.
 */
public class Subscriber {

	/**
	 * Address of the watcher ("user@host").
	 */
	private String m_address;
	/**
	 * Subscription dialog.
	 */
	private Dialog m_dialog;

	/**
	 * Creates a subscriber.
	 * @param address address of the watcher ("user@host")
	 */
	public Subscriber(String address) {
		m_address = address;
	}

	/**
	 * Returns the address of the watcher.
	 * @return address ("user@host")
	 */
	public String getAddress() {return m_address;}

	/**
	 * Sets the subscription dialog.
	 * @param dialog dialog created by the SUBSCRIBE
	 */
	public void setDialog(Dialog dialog) {
		m_dialog = dialog;
	}

	/**
	 * Returns the subscription dialog.
	 * @return dialog created by the SUBSCRIBE
	 */
	public Dialog getDialog() {return m_dialog;}
}
