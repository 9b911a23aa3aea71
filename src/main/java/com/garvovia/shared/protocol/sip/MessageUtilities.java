/*
 * Builds JAIN SIP requests, responses and headers for a SIP user agent, and reads addresses and
 * ports out of SDP bodies. Construction takes header, address and message factories from a
 * SipFactory, records whether that worked, and can keep a SipProvider that supplies the local
 * listening port and fresh Call-IDs. The request builders turn "user@host" strings into URIs and
 * From, To and Contact headers through shared helpers, create the request from the mandatory
 * headers, then add optional headers one by one. Builders that read the listening port or ask for
 * a new Call-ID need the provider to have been supplied. Static helpers make random tags and CSeq
 * numbers without an instance.
 */
package com.garvovia.shared.protocol.sip;

import com.garvovia.shared.protocol.sip.headers.XGarvoViaConference;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaMessage;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AcceptHeader;
import javax.sip.header.AllowEventsHeader;
import javax.sip.header.AllowHeader;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Instance state is the three factories and the optional provider, while the tag, CSeq,
 * address-extraction and allowed-methods helpers are static.
 */
public class MessageUtilities
{
	/**
	 * Full method list, put into the Allow header by the nine-argument createRequest and by the
	 * transport-based createRegister.
	 */
	public static final String ALLOW_METHODS = "ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER";
	/**
	 * Shorter method list, used by the userAgentName overload of createRequest and the port-based
	 * createRegister, and returned by getAllowedMethods; no shown code assigns it after startup.
	 */
	private static String m_allowedMethods = "ACK, BYE, CANCEL, INVITE";
	/**
	 * Null when the two-argument constructor is used; then createRequest keeps the caller's port
	 * and Call-ID, and the builders that call getListeningPoint or getNewCallId cannot be used.
	 */
	private SipProvider m_sipProvider;
	private AddressFactory m_addressFactory;
	private HeaderFactory m_headerFactory;
	private MessageFactory m_messageFactory;
	/**
	 * True only when all three factories were created; if creation throws partway, factories
	 * created before the failure stay set and the later ones stay null.
	 */
	private boolean m_initialized;
	private String m_userAgentHeaderString;
	/**
	 * Shared generator for generateCSeq only; createTag draws from Math.random instead.
	 */
	private static Random m_random = new Random();
	
	public static String getAllowedMethods()
	{
	    return m_allowedMethods;
	}

	public boolean isInitialized()
	{
		return m_initialized;
	}

	public AddressFactory getAddressFactory()
	{
		return m_addressFactory;
	}

	public HeaderFactory getHeaderFactory()
	{
		return m_headerFactory;
	}

	public MessageFactory getMessageFactory()
	{
		return m_messageFactory;
	}

    /**
     * Appends on every call, so calling twice adds two suffixes; for example "Phone" with "1.2"
     * becomes "Phone (1.2)". A null version changes nothing, but a null user agent turns into the
     * text "null (1.2)" through string concatenation.
     */
    public void setVersion(String version) 
    {
        if (version != null) {
            m_userAgentHeaderString = m_userAgentHeaderString + " (" + version + ")";
        }
    }

    public String getUserAgentHeaderString()
    {
        return m_userAgentHeaderString;
    }
	
	/**
	 * Delegates with a null provider, so requests keep the caller's port and Call-ID.
	 */
	public MessageUtilities(SipFactory sipFactory, String userAgent)
	{
		this(sipFactory, null, userAgent);
	}

	public MessageUtilities(SipFactory sipFactory, SipProvider sipProvider, String userAgent)
	{
		// Set before initialize, which does not read it, so the user agent is stored even when
		// factory creation fails.
		m_userAgentHeaderString = userAgent;
		initialize(sipFactory, sipProvider);
	}
	
	/**
	* Initialization. Called by all constructors.<br>
	* Stores the SIP provider and gets factories from given SipFactory.
	*/
	private boolean initialize(SipFactory sipFactory, SipProvider sipProvider)
	{
		// The provider is stored whatever the factory outcome, and the flag is then set from the
		// factory result alone.
		m_sipProvider = sipProvider;
		boolean initialized = initialize(sipFactory);
		m_initialized = initialized;
		return initialized;
	}

	/**
	* Gets factories from given SipFactory.
	*/
	private boolean initialize(SipFactory sipFactory)
	{
		boolean initialized = true;
		try
		{
			// Factories are created in this order; a PeerUnavailableException stops the sequence,
			// so a failure on the address factory leaves the message factory null as well.
			m_headerFactory = sipFactory.createHeaderFactory();
			m_addressFactory = sipFactory.createAddressFactory();
			m_messageFactory = sipFactory.createMessageFactory();
		}
		catch (PeerUnavailableException e)
		{
			initialized = false;
		}
		return initialized;
	}

	/**
	 * Creates a response with a status code in the given Request.
	 * 
	 * @param code the status code to set. See RFC 3261 for details
	 * @param request the request to respond to
	 * @return the newly created response message
	 * @throws ParseException
	 */
	public Response createResponse(int code, Request request) throws ParseException
	{
		// Relies on a successful initialization, since the message factory stays null when factory
		// creation failed.
		return m_messageFactory.createResponse(code, request);
	}
	
	/**
	 * Returns "user@host" only for a SIP or SIPS URI; a null address, a null URI or a non-SIP
	 * scheme gives null. A SIP URI with no user part formats as "null@host" because %s prints null
	 * as that text.
	 */
	public static String extractAddress(Address address)
	{
		String result = null;
		URI addressUri;
		if ((address != null) && ((addressUri = address.getURI()) != null) && (addressUri.isSipURI()))
		{
			SipURI sipURI = (SipURI) addressUri;
			result = String.format("%s@%s", sipURI.getUser(), sipURI.getHost());
		}
		return result;
	}

	public SipURI createRequestUri(String to)
			throws ParseException
	{
		return createRequestUri(to, "");
	}

	/**
	 * Without an "@" the whole string becomes the host of a URI with no user. Otherwise it splits
	 * at the first "@" and escapes "#" in the user part, so "bob#7@host" gives user "bob%237" and
	 * host "host", and "a@b@c" gives host "b@c". A null string throws NullPointerException.
	 */
	public SipURI createRequestUri(String to, String transport)
	throws ParseException
	{
		SipURI requestURI;
		if ( to.indexOf("@") == -1 )
		{
			requestURI = m_addressFactory.createSipURI(null, to);
		}
		else
		{
			String toUsername = to.substring(0, to.indexOf("@"));
			toUsername = toUsername.replace("#", "%23");
			String toHost = to.substring(to.indexOf("@") + 1);
			requestURI = m_addressFactory.createSipURI(toUsername, toHost);
		} 
		return requestURI;
	}

	/**
	 * Parses the target through createRequestUri, so a bare host is accepted here; a null tag
	 * leaves the header without a tag, which is how new requests build their To header.
	 */
	public ToHeader createToHeader(String to, String tag)
	throws ParseException
	{
		SipURI requestURI = createRequestUri(to);
		Address toAddress = m_addressFactory.createAddress(requestURI);
		return m_headerFactory.createToHeader(toAddress, tag);
	}
	public UserAgentHeader createUserAgentHeader(String userAgentName)
	throws ParseException
	{
	    // Wraps the single string as the one product entry of the User-Agent header.
	    return m_headerFactory.createUserAgentHeader(new LinkedList<>(Arrays.asList(new String[] { userAgentName })));
	}

	/**
	 * Uses createRequestUri, so unlike the transport overload it accepts a string without "@" and
	 * never adds a port or transport parameter.
	 */
	public ContactHeader createContactHeader(String from)
			throws ParseException
	{
		SipURI contactURI = createRequestUri(from);
		Address address = m_addressFactory.createAddress(contactURI);
		return m_headerFactory.createContactHeader(address);
	}

	/**
	 * Needs an "@" in the input, because without one indexOf returns -1 and substring(0, -1)
	 * throws StringIndexOutOfBoundsException. The port goes into the URI only when a provider
	 * exists and its listening port for this transport is not 5060, so 5060 stays implicit; the
	 * transport always becomes a URI parameter.
	 */
	public ContactHeader createContactHeader(String from, String transport)
	throws ParseException
	{
		String toUsername = from.substring(0, from.indexOf("@"));
		toUsername = toUsername.replace("#", "%23");
		String toHost = from.substring(from.indexOf("@") + 1);
		SipURI contactURI = m_addressFactory.createSipURI(toUsername, toHost);
		if ((m_sipProvider != null) && (m_sipProvider.getListeningPoint(transport).getPort() != 5060)) 
		{
			contactURI.setPort(m_sipProvider.getListeningPoint(transport).getPort());
		}
		contactURI.setTransportParam(transport);
		Address address = m_addressFactory.createAddress(contactURI);

		return m_headerFactory.createContactHeader(address);
	}

	/**
	 * An empty display name makes the overload below build the address without one.
	 */
	public FromHeader createFromHeader(String from)
			throws ParseException
	{
		return createFromHeader(from, "");
	}

	/**
	 * Needs an "@" in the input for the same substring reason as the Contact builder. Every call
	 * attaches a fresh random tag from createTag, so two headers built from the same user never
	 * share a tag.
	 */
	public FromHeader createFromHeader(String username, String displayName)
			throws ParseException
	{
		String toUsername = username.substring(0, username.indexOf("@"));
		toUsername = toUsername.replace("#", "%23");
		String toHost = username.substring(username.indexOf("@") + 1);
		SipURI fromURI = m_addressFactory.createSipURI(toUsername, toHost);
		Address fromAddress;
		if ( (displayName != null) && (! displayName.isEmpty()) )
		{
			fromAddress = m_addressFactory.createAddress(displayName, fromURI);
		}
		else 
		{
			fromAddress = m_addressFactory.createAddress(fromURI);
		}
		return m_headerFactory.createFromHeader(fromAddress, createTag());
	}

	/**
	 * Passes the display name unchanged, so callers choose whether it is null; a random tag is
	 * attached as in the string overload.
	 */
	public FromHeader createFromHeader(String displayName, SipURI fromURI)
			throws ParseException
	{
		Address fromAddress = m_addressFactory.createAddress(displayName, fromURI);
		FromHeader fromHeader = m_headerFactory.createFromHeader(fromAddress, createTag());
		return fromHeader;
	}

	/**
	 * Builds one Via with a null branch argument and returns it in a mutable list, which is the
	 * form createRequest on the message factory takes.
	 */
	public List<ViaHeader> createViaHeaders(String ip, int port, String transport)
			throws ParseException, InvalidArgumentException
	{
		ViaHeader viaHeader = m_headerFactory.createViaHeader(ip, port, transport, null);
		return new LinkedList<>(Arrays.asList(new ViaHeader[] { viaHeader }));
	}

	/**
	 * Delegates with a null display name, so the From header carries only the URI.
	 */
	public Request createRequest(String to, String from, String method, CallIdHeader callID, long cseq, String ip, int port, String transport)
			throws ParseException, InvalidArgumentException
	{
		return this.createRequest(to, from, null, method, callID, cseq, ip, port, transport );
	}

	/**
	 * Goes straight to the full builder, skipping the provider-based replacement of port and
	 * Call-ID, and advertises the shorter m_allowedMethods list.
	 */
	public Request createRequest(String to, String from, String method, CallIdHeader callId, long cseq, String ip, int port, String transport, String userAgentName)
			throws ParseException, InvalidArgumentException
	{
		return this.createRequest(to, from, null, method, callId, cseq, ip, port, transport, userAgentName, m_allowedMethods );
	}

	/**
	 * Creates request using default user agent name and allowed methods.
	 * 
	 * @param to recipient's address
	 * @param fromUsername sender's username
	 * @param fromDisplayName sender's display name
	 * @param method request's method
	 * @param callId call ID (null to generate a new one)
	 * @param cseq CSeq number
	 * @param ip sender's IP address
	 * @param port sender's port
	 * @param transport transport used
	 * @return gerenated SIP request
	 * @throws ParseException when some of the headers are wrong
	 * @throws InvalidArgumentException when some of the headers are wrong
	 */
	public Request createRequest(String to, String fromUsername, String fromDisplayName, String method, CallIdHeader callId, long cseq, String ip, int port, String transport)
			throws ParseException, InvalidArgumentException
	{
		// With a provider the caller's port is always replaced by the listening port for the
		// transport, and a null Call-ID is replaced by a new one; without a provider both values
		// pass through unchanged, including a null Call-ID.
		if ( m_sipProvider != null )
		{
			if ( callId == null )
			{
				callId = m_sipProvider.getNewCallId();
			}
			port = m_sipProvider.getListeningPoint(transport).getPort();
		}

		return this.createRequest(to, fromUsername, fromDisplayName, method, callId, cseq, ip, port, transport, getUserAgentHeaderString(), ALLOW_METHODS );
	}

	/**
	 * Creates request.
	 * 
	 * @param to recipient's address
	 * @param fromUsername sender's username
	 * @param fromDisplayName sender's display name
	 * @param method request's method
	 * @param callId call ID
	 * @param cseq CSeq number
	 * @param ip sender's IP address
	 * @param port sender's port
	 * @param transport transport used
	 * @param userAgentName user agent name
	 * @param allowedMethods allowed methods
	 * @return gerenated SIP request
	 * @throws ParseException when some of the headers are wrong
	 * @throws InvalidArgumentException when some of the headers are wrong
	 */
	public Request createRequest(String to, String fromUsername, String fromDisplayName, String method, CallIdHeader callId, long cseq, String ip, int port, String transport, String userAgentName, String allowedMethods)
			throws ParseException, InvalidArgumentException
	{
		// The request URI and the To header are both built from the same target string, and the
		// From header gets a new random tag, so each call starts a new dialog identity.
		// Max-Forwards is fixed at 70.
		SipURI requestURI =  createRequestUri(to, transport);
		CSeqHeader cSeq = m_headerFactory.createCSeqHeader(cseq, method);
		FromHeader fromHeader = createFromHeader(fromUsername, fromDisplayName);
		ToHeader toHeader = createToHeader(to, null);
		List<ViaHeader> viaHeaders = createViaHeaders(ip, port, transport);
		MaxForwardsHeader maxForwards = m_headerFactory.createMaxForwardsHeader(70);
		Request request = m_messageFactory.createRequest(requestURI, method, 
				callId, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);
		
		// User Agent
		UserAgentHeader uaHeader = createUserAgentHeader(userAgentName);
		request.addHeader(uaHeader);
		
		// Allow
		AllowHeader allowHeader = m_headerFactory.createAllowHeader(allowedMethods);  
		request.addHeader(allowHeader);
		
		return request;
	}

	/**
	 * The Via port always comes from the provider's listening point, so this overload needs a
	 * provider. The same sender string feeds both the From header and the Contact, whose port and
	 * transport come from createContactHeader.
	 */
	public Request createRegister(String registrar, String to, String from, long cseq,
			CallIdHeader callId, String ip, String transport, int expires)
					throws ParseException, InvalidArgumentException
	{
		//Request Target
		SipURI requestURI =  createRequestUri(registrar, transport);

		//CSeq
		CSeqHeader cSeq = m_headerFactory.createCSeqHeader(cseq, Request.REGISTER);

		// From
		FromHeader fromHeader = createFromHeader(from);

		// To
		ToHeader toHeader = createToHeader(to, null);

		// Via
		List<ViaHeader> viaHeaders = createViaHeaders(ip, m_sipProvider.getListeningPoint(transport).getPort(), transport);

		// Max-Forwards
		MaxForwardsHeader maxForwards = m_headerFactory.createMaxForwardsHeader(70);

		//Build whole request
		Request register = m_messageFactory.createRequest(requestURI, Request.REGISTER, 
				callId, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);

		//Add Contact header
		ContactHeader contact = createContactHeader(from, transport);
		register.addHeader(contact);

		//Add Expires header
		ExpiresHeader expiresHeader = m_headerFactory.createExpiresHeader(expires);
		register.addHeader(expiresHeader);

		//User-Agent
		UserAgentHeader uaHeader = createUserAgentHeader(getUserAgentHeaderString());
		register.addHeader(uaHeader);
		
		// Allow
		AllowHeader allowHeader = m_headerFactory.createAllowHeader(ALLOW_METHODS);  
		register.addHeader(allowHeader);
		
		return register;
	}

	public Request createSubscribe(String recipientAddress, String senderAddress, long cseq, String ip, String transport, int expires)
		throws ParseException, InvalidArgumentException
	{
	    // Each call gets a new Call-ID from the provider and no preset tag, so every SUBSCRIBE
	    // made this way starts a new dialog.
	    return createSubscribe(recipientAddress, senderAddress, m_sipProvider.getNewCallId(), null, null, cseq, ip, transport, expires);
	}

	public Request createSubscribe(String recipientAddress, String senderAddress, String displayName, long cseq, String ip, String transport, int expires)
		throws ParseException, InvalidArgumentException
	{
	    return createSubscribe(recipientAddress, senderAddress, m_sipProvider.getNewCallId(), null, displayName, cseq, ip, transport, expires);
	}

	public Request createSubscribe(Dialog dialog, long cseq, String ip, String transport)
		throws ParseException, InvalidArgumentException
	{
	    // Reuses the dialog's Call-ID, local tag and remote tag so the refresh belongs to the same
	    // dialog. The expiry is fixed at 3600 seconds.
	    Request subscribe = createSubscribe(extractAddress(dialog.getRemoteParty()), 
				extractAddress(dialog.getLocalParty()), 
				dialog.getCallId(),
				dialog.getLocalTag(),
				null,
				cseq, ip, transport, 3600);
	    ((ToHeader) subscribe.getHeader(ToHeader.NAME)).setTag(dialog.getRemoteTag());
	    return subscribe;
	}

	/**
	 * Builds a presence SUBSCRIBE: Event and Allow-Events are "presence" and Accept is
	 * application/pidf+xml. The Expires value is passed through unchanged, so 0 asks the notifier
	 * to end the subscription. Via port and Contact come from the provider's listening point for
	 * the transport.
	 */
	public Request createSubscribe(String recipientAddress, String senderAddress, CallIdHeader callId, String tag, String displayName, long cseq, String ip, String transport, int expires)
		throws ParseException, InvalidArgumentException
	{
		Request subscribe = null;

		//Request Target
		SipURI requestURI =  createRequestUri(recipientAddress, transport);

		//Call-Id
		CallIdHeader callID = callId;

		//CSeq
		CSeqHeader cSeqHeader = m_headerFactory.createCSeqHeader(cseq, Request.SUBSCRIBE);

		// From
		FromHeader fromHeader = createFromHeader(senderAddress, displayName);
		// createFromHeader always attaches a random tag, so a caller's tag replaces it here; the
		// dialog refresh path uses this to keep its local tag.
		if ( tag != null )
		{
		    fromHeader.setTag(tag);
		}

		// To
		ToHeader toHeader = createToHeader(recipientAddress, null);

		// Via
		List<ViaHeader> viaHeaders = createViaHeaders(ip, m_sipProvider.getListeningPoint(transport).getPort(), transport);

		// Max-Forwards
		MaxForwardsHeader maxForwards = m_headerFactory.createMaxForwardsHeader(70);

		//Build whole request
		subscribe = m_messageFactory.createRequest(requestURI, Request.SUBSCRIBE, 
				callID, cSeqHeader, fromHeader, toHeader, viaHeaders, maxForwards);

		//Add Contact header
		ContactHeader contact = createContactHeader(senderAddress, transport);
		subscribe.addHeader(contact);

		//Add Event header
		EventHeader eventHeader = m_headerFactory.createEventHeader("presence");
		subscribe.addHeader(eventHeader);

		//Add Allow-Events header
		AllowEventsHeader allowEventsHeader = m_headerFactory.createAllowEventsHeader("presence");
		subscribe.addHeader(allowEventsHeader);

		//Add Accept header
		AcceptHeader acceptHeader = m_headerFactory.createAcceptHeader("application", "pidf+xml");
		subscribe.addHeader(acceptHeader);

		//Add Expires header
		ExpiresHeader expiresHeader = m_headerFactory.createExpiresHeader(expires);
		subscribe.addHeader(expiresHeader);

		//Add Content-Type header
		ContentTypeHeader contentTypeHeader = m_headerFactory.createContentTypeHeader("application", "sdp");
		subscribe.addHeader(contentTypeHeader);

		//User-Agent
		UserAgentHeader uaHeader = this.createUserAgentHeader(this.getUserAgentHeaderString());
		subscribe.addHeader(uaHeader);

		return subscribe;
	}

	/**
	 * Builds a NOTIFY inside an existing dialog, copying its parties, tags, Call-ID and route set.
	 * The event decides the body and headers: "presence" matches in any case, "refer" only in
	 * lower case, and any other event leaves the request null, which is what the method returns.
	 */
	public Request createNotify(String ip, String transport, String event, String subscriptionState, String body, Dialog dialog) 
			throws ParseException, InvalidArgumentException
	{
		Request request = null;
		Address localAddress = dialog.getLocalParty();
		Address remoteAddress = dialog.getRemoteParty();

		// Request Target: within the dialog the peer's Contact (its remote target), reached along
		// the dialog's route set (the proxies' Record-Route) added below
		URI requestURI = dialog.getRemoteTarget() != null ? (URI) dialog.getRemoteTarget().getURI().clone()
				: createRequestUri(extractAddress(remoteAddress), transport);

		//Via header
		List<ViaHeader> viaHeaders = createViaHeaders(ip, m_sipProvider.getListeningPoint(transport).getPort(), transport);

		// Max-Forwards
		MaxForwardsHeader maxForwards = m_headerFactory.createMaxForwardsHeader(70);

		//From header (must copy with tag)
		FromHeader fromHeader = m_headerFactory.createFromHeader(localAddress, dialog.getLocalTag());

		//To header (must copy with tag)
		ToHeader toHeader = m_headerFactory.createToHeader(remoteAddress, dialog.getRemoteTag());

		//CSeq header: one past our own last request in the dialog
		long cseq = dialog.getLocalSeqNumber() + 1;
		// For example, a dialog whose last local request used CSeq 4 gets a NOTIFY with CSeq 5.
		CSeqHeader cseqHeader = m_headerFactory.createCSeqHeader(cseq, Request.NOTIFY);

		//Call-id header
		CallIdHeader callIdHeader = dialog.getCallId();

		if ( event.equalsIgnoreCase( "presence" ) )
		{
			// A presence NOTIFY without a body gets Expires 0 and no content; a body gets a
			// trailing CRLF and the pidf+xml content type.
			if (body == null)
			{
				request = m_messageFactory.createRequest(requestURI, Request.NOTIFY, callIdHeader, cseqHeader, fromHeader, toHeader, viaHeaders, maxForwards);

				//Expires
				ExpiresHeader expiresHeader = m_headerFactory.createExpiresHeader(0);
				request.setHeader(expiresHeader);
			}
			else
			{
				body += "\r\n";

				//Create new Content-Type header
				ContentTypeHeader contentTypeHeader = m_headerFactory.createContentTypeHeader("application", "pidf+xml");

				request = m_messageFactory.createRequest(requestURI, Request.NOTIFY, callIdHeader, cseqHeader, fromHeader, toHeader, viaHeaders, maxForwards, contentTypeHeader, body);
			}

			//Subscription state
			SubscriptionStateHeader subscriptionStateHeader = m_headerFactory.createSubscriptionStateHeader(subscriptionState);
			// The comparison is case-sensitive, so any state other than exactly "active" gets
			// reason "timeout".
			if (! subscriptionState.equals("active"))
			{
				subscriptionStateHeader.setReasonCode("timeout");
			}
			request.addHeader(subscriptionStateHeader);

			//Event header
			EventHeader eventHeader = m_headerFactory.createEventHeader("presence");
			request.addHeader(eventHeader);
		}
		else if ( event.equals("refer") )
		{
			// The sipfrag body always gets a CRLF appended; a null body becomes the text "null"
			// plus CRLF through string concatenation.
			body += "\r\n";

			//Create new Content-Type header
			ContentTypeHeader contentTypeHeader = m_headerFactory.createContentTypeHeader("message", "sipfrag");

			//Body
			request = m_messageFactory.createRequest(requestURI, Request.NOTIFY, callIdHeader, cseqHeader, fromHeader, toHeader, viaHeaders, maxForwards, contentTypeHeader, body);

			//Event header
			EventHeader eventHeader = m_headerFactory.createEventHeader("refer");
			request.addHeader(eventHeader);

			//Subscription state
			SubscriptionStateHeader subscriptionStateHeader = m_headerFactory.createSubscriptionStateHeader(subscriptionState);
			// An active refer subscription is given a 60-second expiry, and any other state gets
			// reason "noResource".
			if (subscriptionState.equals("active"))
			{
				subscriptionStateHeader.setExpires(60);                
			}
			else
			{
				subscriptionStateHeader.setReasonCode("noResource");
			}
			request.addHeader(subscriptionStateHeader);
		}
		// Route headers are copied in the dialog's route-set order and cloned, so the request does
		// not hold the dialog's own header objects; the null check skips the copy when no branch
		// built a request.
		for (Iterator<?> routes = dialog.getRouteSet(); request != null && routes.hasNext(); )
		{
			request.addHeader((Header) ((Header) routes.next()).clone());
		}
		return request;
	}

	/**
	 * Builds an out-of-dialog keep-alive NOTIFY sent to the registrar. It has a new Call-ID, a To
	 * header for the registrar, Subscription-State "active" and Event "keep-alive", with the Via
	 * port and Contact taken from the provider's listening point.
	 */
	public Request createNotify(String registrar, String from, String ip, String transport, long cseq)
			throws ParseException, InvalidArgumentException
	{
		Request notify = null;

		//Request Target
		SipURI requestURI =  createRequestUri(registrar, transport);

		// From
		FromHeader fromHeader = createFromHeader(from);

		// To
		ToHeader toHeader = createToHeader(registrar, null);

		// Via
		List<ViaHeader> viaHeaders = createViaHeaders(ip, m_sipProvider.getListeningPoint(transport).getPort(), transport);

		// Max-Forwards
		MaxForwardsHeader maxForwards = m_headerFactory.createMaxForwardsHeader(70);

		//CSeq header
		CSeqHeader cseqHeader = m_headerFactory.createCSeqHeader(cseq, Request.NOTIFY);                

		//Call-id header
		CallIdHeader callID = m_sipProvider.getNewCallId();

		//Build whole request
		notify = m_messageFactory.createRequest(requestURI, Request.NOTIFY, 
				callID, cseqHeader, fromHeader, toHeader, viaHeaders, maxForwards);

		//Add Subscription-State header
		SubscriptionStateHeader subscriptionStateHeader = m_headerFactory.createSubscriptionStateHeader("active");
		notify.addHeader(subscriptionStateHeader);

		//Add Contact header
		ContactHeader contact = createContactHeader(from, transport);
		notify.addHeader(contact);

		//User-Agent
		UserAgentHeader uaHeader = createUserAgentHeader(this.getUserAgentHeaderString());
		notify.addHeader(uaHeader);

		//Add Event header
		EventHeader eventHeader = m_headerFactory.createEventHeader("keep-alive");
		notify.addHeader(eventHeader);

		return notify; 
	}
	
	/**
	 * Builds a text MESSAGE that always uses UDP, both in the request URI and in the Via, whose
	 * port comes from the provider's UDP listening point. The caller's Call-ID string is wrapped
	 * into a header here. The custom message header always names the sender as "sender" and
	 * carries the recipient id and private flag, and the conference header carries the conference
	 * id.
	 */
	public Request createSendMessage(String to, String fromUsername, String fromDisplayName, 
	        String callId, long cseq, String toId, String message, int conferenceId, boolean isPrivate, String ip)
            throws ParseException, InvalidArgumentException
    {
        SipURI requestURI = createRequestUri(to, "UDP");
        CSeqHeader cSeq = m_headerFactory.createCSeqHeader(cseq, "MESSAGE");
        FromHeader fromHeader = createFromHeader(fromUsername, fromDisplayName);
        ToHeader toHeader = createToHeader(to, null);
        List<ViaHeader> viaHeaders = createViaHeaders(ip, m_sipProvider.getListeningPoint("UDP").getPort(), "UDP");
        MaxForwardsHeader maxForwards = m_headerFactory.createMaxForwardsHeader(70);
        
        CallIdHeader callIdHeader = m_headerFactory.createCallIdHeader(callId);
        
        Request request = m_messageFactory.createRequest(requestURI, "MESSAGE", 
                callIdHeader, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);
        
        // User-Agent
        UserAgentHeader uaHeader = createUserAgentHeader(this.getUserAgentHeaderString());
        request.addHeader(uaHeader);
        
        // X-Iw-Message
        XGarvoViaMessage messageHeader = new XGarvoViaMessage();
        messageHeader.setFromId("sender");
        messageHeader.setToId( toId );
        messageHeader.setIsPrivate( isPrivate );
        request.addHeader(messageHeader);

        // X-GarvoVia-Conference
        XGarvoViaConference conferenceHeader = new XGarvoViaConference();
        conferenceHeader.setId(conferenceId);
        request.addHeader(conferenceHeader);

        // Body
        ContentTypeHeader contentTypeHeader = m_headerFactory.createContentTypeHeader("text", "plain");
        request.setContent(message, contentTypeHeader);
        
        // Charset of the text, a parameter of Content-Type (Content-Encoding names a compression)
        contentTypeHeader.setParameter("charset", "utf-8");

        return request;
    }

    /**
     * Unlike the transport-based overload this needs no provider for the Via, taking the port from
     * the caller. The request URI is built without a transport, User-Agent comes from the
     * argument, and Allow uses the shorter m_allowedMethods list.
     */
    public Request createRegister(String registrar, String to, String from,
            long cseq, CallIdHeader callId, String userAgentName, String ip, int port, String transport,
            int expires) throws ParseException, InvalidArgumentException
    {
        //Request Target
        SipURI requestURI =  createRequestUri(registrar);

        //CSeq
        CSeqHeader cSeq = m_headerFactory.createCSeqHeader(cseq, Request.REGISTER);

        // From
        FromHeader fromHeader = createFromHeader(from);

        // To
        ToHeader toHeader = createToHeader(to, null);

        // Via
        List<ViaHeader> viaHeaders = createViaHeaders(ip, port, transport);

        // Max-Forwards
        MaxForwardsHeader maxForwards = m_headerFactory.createMaxForwardsHeader(70);

        //Build whole request
        Request register = m_messageFactory.createRequest(requestURI, Request.REGISTER, 
                callId, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);

        //Add Contact header
        ContactHeader contact = createContactHeader(from, transport);
        register.addHeader(contact);

        //Add Expires header
        ExpiresHeader expiresHeader = m_headerFactory.createExpiresHeader(expires);
        register.addHeader(expiresHeader);

        //User-Agent
        UserAgentHeader uaHeader = createUserAgentHeader(userAgentName);
        register.addHeader(uaHeader);
        
        // Allow
        AllowHeader allowHeader = m_headerFactory.createAllowHeader(m_allowedMethods);  
        register.addHeader(allowHeader);

        return register;
    }
    
    /**
     * Sets username, realm, nonce and request URI on a header of the given scheme, and adds opaque
     * only when it is non-null.
     */
    public AuthorizationHeader createAuthorizationHeader(String schema, String nonce,
            String realm, String qop, String opaque, String cnonce, String username, URI requestURI)
            throws ParseException
    {
        AuthorizationHeader authHeader = m_headerFactory
                .createAuthorizationHeader(schema);

        authHeader.setUsername(username);

        authHeader.setRealm(realm);

        authHeader.setNonce(nonce);
        authHeader.setURI(requestURI);

        if (opaque != null)
            authHeader.setOpaque(opaque);
        return authHeader;
    }

    public ContentTypeHeader createContentTypeHeader(String contentType, String contentSubType)
            throws ParseException
    {
        return m_headerFactory.createContentTypeHeader(contentType, contentSubType);
    }

	/**
	 * Reads only the session-level connection line of the SDP; media-level connection lines are
	 * not consulted.
	 */
	public String getIpAddress(String sdp) throws SdpParseException
	{
		// Create session description
		SessionDescription sessionDescription = SdpFactory.getInstance().createSessionDescription(sdp);

		// Get connection information which is describing IP address to receive
		// incoming RTP media prom the other party.
		Connection conn = sessionDescription.getConnection();
		return conn.getAddress();
	}

	/**
	 * Returns the port of the first media description whose type matches case-insensitively, or 0
	 * when none matches. For example, asking for "audio" in an SDP whose first audio media line
	 * names port 49170 returns 49170.
	 */
	@SuppressWarnings("unchecked")
	public int getPort(String sdp, String media) throws SdpException
	{
		int port = 0;

		// Create session description
		SessionDescription sessionDescription = SdpFactory.getInstance().createSessionDescription(sdp);

		// Find media descriptions
		Vector<MediaDescription> mediaDescriptions = new Vector<MediaDescription>();
		mediaDescriptions = sessionDescription.getMediaDescriptions(false);

		for ( Iterator<MediaDescription> iterator = mediaDescriptions.iterator() ; iterator.hasNext() ; )
		{
			MediaDescription mediaDescription = iterator.next();

			// Check media type and store the port of the first match
			if ( mediaDescription.getMedia().getMediaType().equalsIgnoreCase(media))
			{
				port = mediaDescription.getMedia().getMediaPort();
				break;
			}
		}

		return port;
	}
	
	/**
	* Creates a new random tag of 10 characters.
	*/
	public static String createTag()
	{
		return createTag(10);
	}

	/**
	* Creates a new random tag.
	* @param length tag's length.
	*/
	public static String createTag(int length)
	{
		String tag = new String();

		for( int i=0 ; i<length ; i++ )
		{
			if (Math.random()*10 < Math.random()*10)
				tag += (char)(Math.random()*25+97);
			else
				tag += (char)(Math.random()*10+48);
		}

		return tag;
	}
	
	/**
	 * Returns random CSeq number.
	 * @return a number from 1 to 1000
	 */
	public static int generateCSeq()
	{
	    // nextInt(1000) yields 0 to 999, so the result is 1 to 1000.
	    return 1 + m_random.nextInt(1000);
	}

}
