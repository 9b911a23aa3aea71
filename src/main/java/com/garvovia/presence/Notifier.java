package com.garvovia.presence;

import com.garvovia.protocol.sip.SipManager;

import java.util.Timer;
import java.util.TimerTask;

import javax.sip.Dialog;

/**
 * A user whose presence we watch: the target of a SUBSCRIBE that was accepted, with the
 * subscription dialog and the time after which the subscription is refreshed.
 */
public class Notifier {

	/**
	 * Address of the watched user ("user@host").
	 */
	private String m_address;
	/**
	 * Delay in milliseconds after which the subscription is refreshed.
	 */
	private int m_refreshTime;
	/**
	 * Subscription dialog.
	 */
	private Dialog m_dialog;
	/**
	 * Scheduled refresh, or null when none is scheduled.
	 */
	private TimerTask m_refreshTask;

	/**
	 * Creates a notifier.
	 * @param address address of the watched user ("user@host")
	 * @param refreshTime delay in milliseconds after which the subscription is refreshed
	 */
	public Notifier(String address, int refreshTime) {
		m_address = address;
		m_refreshTime = refreshTime;
	}

	/**
	 * Returns the address of the watched user.
	 * @return address ("user@host")
	 */
	public String getAddress() {return m_address;}

	/**
	 * Sets the subscription dialog, in which the refreshing SUBSCRIBE is sent.
	 * @param dialog dialog of the accepted SUBSCRIBE
	 */
	public void setDialog(Dialog dialog) {
		m_dialog = dialog;
	}

	/**
	 * Schedules one refresh of the subscription: after the refresh time a SUBSCRIBE is sent in
	 * the subscription dialog. Its 200 makes a new notifier that replaces this one.
	 * @param timer timer that runs the refresh
	 * @param sipManager sends the SUBSCRIBE
	 */
	synchronized void startRefresh(Timer timer, final SipManager sipManager) {
		final Dialog dialog = m_dialog;
		m_refreshTask = new TimerTask() {
			@Override
			public void run() {
				sipManager.sendSubscribe(dialog);
			}
		};
		timer.schedule(m_refreshTask, m_refreshTime);
	}

	/**
	 * Cancels the scheduled refresh, if any.
	 */
	synchronized void stopRefresh() {
		if (m_refreshTask != null) {
			m_refreshTask.cancel();
			m_refreshTask = null;
		}
	}

	@Override
	public String toString() {
		return String.format("Notifier %s, refresh in %d ms", m_address, m_refreshTime);
	}
}
