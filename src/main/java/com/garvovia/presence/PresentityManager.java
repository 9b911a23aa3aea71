package com.garvovia.presence;

import com.garvovia.control.AppletLog;
import com.garvovia.control.Controller;
import com.garvovia.protocol.sip.SipManager;
import com.garvovia.shared.protocol.sip.MessageUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;

import javax.sip.ClientTransaction;
import javax.sip.message.Request;

import org.apache.log4j.Logger;

/**
 * Holds the presence of the local user and both sides of presence subscriptions: the
 * subscribers who watch us, to whom our status is sent in NOTIFYs with a PIDF body (RFC 3863),
 * and the notifiers we watch, whose subscriptions are refreshed before they expire.
 */
public class PresentityManager {

	/**
	 * Logger.
	 */
	private static AppletLog m_log = new AppletLog(Logger.getLogger(Controller.class.getName()));

	/**
	 * Namespace of PIDF elements.
	 */
	private static final String PIDF_NAMESPACE = "urn:ietf:params:xml:ns:pidf";

	/**
	 * SIP manager, which owns the provider and sends refreshing SUBSCRIBEs.
	 */
	private SipManager m_sipManager;
	/**
	 * Utility class for message creation.
	 */
	private MessageUtilities m_messageUtils;
	/**
	 * Address of the local user ("user@host"), the presentity.
	 */
	private String m_localUser;
	/**
	 * Local IP address, written into the Via of NOTIFYs.
	 */
	private String m_localIP;
	/**
	 * PIDF basic status: "open" or "closed".
	 */
	private String m_status;
	/**
	 * PIDF note: "online", "offline" or the text set by the user.
	 */
	private String m_subStatus;
	/**
	 * Id of the single tuple of our PIDF documents; it stays the same for all of them.
	 */
	private String m_tupleId;
	/**
	 * Users watching us, by address.
	 */
	private LinkedHashMap<String, Subscriber> m_subscribers;
	/**
	 * Users we watch, by address.
	 */
	private LinkedHashMap<String, Notifier> m_notifiers;
	/**
	 * Runs the refreshes of our subscriptions.
	 */
	private Timer m_refreshTimer;

	/**
	 * Creates a presentity manager with no subscribers and no notifiers.
	 * @param sipManager SIP manager
	 * @param messageUtils utility class for message creation
	 */
	public PresentityManager(SipManager sipManager, MessageUtilities messageUtils) {
		m_sipManager = sipManager;
		m_messageUtils = messageUtils;
		m_tupleId = "t" + MessageUtilities.createTag();
		m_subscribers = new LinkedHashMap<String, Subscriber>();
		m_notifiers = new LinkedHashMap<String, Notifier>();
		m_refreshTimer = new Timer("Presence refresh", true);
	}

	/**
	 * Sets the address of the local user.
	 * @param localUser address ("user@host")
	 */
	public synchronized void setLocalUser(String localUser) {
		m_localUser = localUser;
	}

	/**
	 * Sets the local IP address.
	 * @param localIP IP address
	 */
	public synchronized void setLocalIP(String localIP) {
		m_localIP = localIP;
	}

	/**
	 * Sets the basic status without notifying subscribers.
	 * @param status "open" or "closed"
	 */
	public synchronized void setStatus(String status) {
		m_status = status;
	}

	/**
	 * Sets the note without notifying subscribers.
	 * @param subStatus "online", "offline" or the text set by the user
	 */
	public synchronized void setSubStatus(String subStatus) {
		m_subStatus = subStatus;
	}

	/**
	 * Returns the note of our status.
	 * @return "online", "offline" or the text set by the user
	 */
	public synchronized String getSubStatus() {return m_subStatus;}

	/**
	 * Changes our status and sends it in an active NOTIFY to every subscriber.
	 * @param status "open" or "closed"
	 * @param subStatus the note: "online", "offline" or the text set by the user
	 */
	public void changeStatus(String status, String subStatus) {
		List<Subscriber> subscribers;
		synchronized (this) {
			m_status = status;
			m_subStatus = subStatus;
			subscribers = new ArrayList<Subscriber>(m_subscribers.values());
		}
		m_log.doLog(String.format("Status changed to %s (%s), notifying %d subscribers", status, subStatus, subscribers.size()));
		for (Subscriber subscriber : subscribers) {
			sendNotifyToSubscriber(subscriber, "active");
		}
	}

	/**
	 * Sends a presence NOTIFY with our status as PIDF body in the subscriber's dialog.
	 * Errors are logged.
	 * @param subscriber the watcher
	 * @param state Subscription-State: "active" or "terminated"
	 */
	public void sendNotifyToSubscriber(Subscriber subscriber, String state) {
		try {
			Request notify = m_messageUtils.createNotify(getLocalIP(), "UDP", "presence", state,
					createPidf(), subscriber.getDialog());
			m_log.doLog(notify.toString());
			ClientTransaction transaction = m_sipManager.m_sipProvider.getNewClientTransaction(notify);
			subscriber.getDialog().sendRequest(transaction);
			m_log.doLog(String.format("Presence NOTIFY (%s) sent to %s", state, subscriber.getAddress()));
		} catch (Exception e) {
			m_log.doLog(String.format("Error sending presence NOTIFY to %s", subscriber.getAddress()), e);
		}
	}

	/**
	 * Stores a subscriber. One with the same address is replaced, so a refreshing SUBSCRIBE
	 * leaves a single entry.
	 * @param subscriber the watcher
	 */
	public synchronized void addSubscriber(Subscriber subscriber) {
		m_subscribers.put(subscriber.getAddress(), subscriber);
		m_log.doLog(String.format("Subscriber %s added", subscriber.getAddress()));
	}

	/**
	 * Removes the subscriber with the given address, if any.
	 * @param address address of the watcher ("user@host")
	 */
	public synchronized void removeSubscriber(String address) {
		if (m_subscribers.remove(address) != null) {
			m_log.doLog(String.format("Subscriber %s removed", address));
		}
	}

	/**
	 * Stores a notifier and schedules the refresh of its subscription. One with the same
	 * address is replaced and its refresh cancelled.
	 * @param notifier the watched user
	 */
	public synchronized void addNotifier(Notifier notifier) {
		Notifier previous = m_notifiers.put(notifier.getAddress(), notifier);
		if (previous != null) {
			previous.stopRefresh();
		}
		notifier.startRefresh(m_refreshTimer, m_sipManager);
		m_log.doLog(String.format("Notifier %s added", notifier.getAddress()));
	}

	/**
	 * Removes the notifier with the given address, if any, and cancels its refresh.
	 * @param address address of the watched user ("user@host")
	 */
	public synchronized void removeNotifier(String address) {
		Notifier notifier = m_notifiers.remove(address);
		if (notifier != null) {
			notifier.stopRefresh();
			m_log.doLog(String.format("Notifier %s removed", address));
		}
	}

	/**
	 * Tells whether we watch the given user.
	 * @param address address of the user ("user@host")
	 * @return true when a notifier with that address is stored
	 */
	public synchronized boolean isNotifier(String address) {
		return m_notifiers.containsKey(address);
	}

	/**
	 * Stops the refreshes of our subscriptions. No refresh runs afterwards.
	 */
	public synchronized void destroy() {
		m_refreshTimer.cancel();
		m_notifiers.clear();
		m_log.doLog("Presentity manager destroyed");
	}

	/**
	 * Returns the local IP address.
	 * @return IP address
	 */
	private synchronized String getLocalIP() {return m_localIP;}

	/**
	 * Creates the PIDF document of our status: the local user as entity and one tuple with the
	 * basic status and the note. processNotify of the watcher reads the basic status and, when
	 * it is open, the note.
	 * @return PIDF document without a trailing line break
	 */
	private synchronized String createPidf() {
		StringBuilder pidf = new StringBuilder();
		pidf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		pidf.append(String.format("<presence xmlns=\"%s\" entity=\"pres:%s\">\r\n", PIDF_NAMESPACE, escape(m_localUser)));
		pidf.append(String.format("<tuple id=\"%s\">\r\n", m_tupleId));
		pidf.append("<status>\r\n");
		pidf.append(String.format("<basic>%s</basic>\r\n", m_status));
		pidf.append("</status>\r\n");
		pidf.append(String.format("<note>%s</note>\r\n", escape(m_subStatus)));
		pidf.append("</tuple>\r\n");
		pidf.append("</presence>");
		return pidf.toString();
	}

	/**
	 * Escapes the characters that cannot appear as such in XML text or attribute values.
	 * @param text text to escape
	 * @return escaped text
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
