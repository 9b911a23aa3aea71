/*
 * Builds outgoing JAIN SIP requests (REGISTER, SUBSCRIBE, NOTIFY and generic methods) from plain
 * "user@host" strings. It turns those strings into request URIs and From, To, Contact and Via
 * headers, then attaches the fixed Max-Forwards, User-Agent, Allow, Event and related headers each
 * message type carries. The constructor must run first: it fills the static address, header and
 * message factories every builder uses, and it keeps the provider that supplies the local port per
 * transport and hands out fresh Call-IDs. Dialog-based variants take Call-ID, tags and parties
 * from an existing Dialog, using extractAddress to turn a party back into "user@host".
 */
package com.garvovia.protocol.sip;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AcceptHeader;
import javax.sip.header.AllowEventsHeader;
import javax.sip.header.AllowHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

/**
 * Instances hold only the provider; the factories are static, so every instance, and any outside
 * code reading headerFactory or messageFactory, shares the ones created by the most recent
 * construction.
 */
public class MessageUtilities {
    
    /**
     * Looked up per transport name through getListeningPoint for the local port, and asked for new
     * Call-ID headers; each builder that reads a port needs a listening point registered for the
     * transport string it is given.
     */
    private SipProvider sipProvider;
    
    /**
     * Assigned only in the constructor, so the builders depend on at least one instance having
     * been created.
     */
    private static AddressFactory addressFactory;
    public static HeaderFactory headerFactory;
    public static MessageFactory messageFactory;

    /**
     * Passed whole to createAllowHeader as one comma-separated value; createRequest and
     * createRegister attach it, while the SUBSCRIBE and NOTIFY builders do not.
     */
    public static final String ALLOW_METHODS = "ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER";
    public static final String USER_AGENT = "GarvoVia WebPhone";

    /**
     * Every construction replaces the three static factories with new ones from the given
     * SipFactory, so a later instance built on another SipFactory changes what earlier instances
     * use too.
     */
    public MessageUtilities(SipFactory sipFactory, SipProvider sipProvider) throws PeerUnavailableException {
        this.sipProvider = sipProvider;
        
        headerFactory = sipFactory.createHeaderFactory();
        addressFactory = sipFactory.createAddressFactory();
        messageFactory = sipFactory.createMessageFactory();
    }


    
    
    /**
     * Returns "user@host" for a SIP URI, dropping port, parameters and display name, and null for
     * any other URI scheme.
     */
    public String extractAddress(Address address) {
        String result = null;
        if (address.getURI().isSipURI()) {
            SipURI sipURI = (SipURI) address.getURI();
            String host = sipURI.getHost();
            String user = sipURI.getUser();
            result = user + "@" + host;
        } else {
            result = null;
        }
        return result;
    }
    
    
    /**
     * Splits at the first "@": "u#1@h" gives user "u%231" and host "h", with "#" percent-encoded
     * so it can sit in the user part. A string with no "@" becomes a host-only URI with no user
     * part.
     */
    public SipURI createRequestURI(String to, String transport) throws ParseException {
        SipURI requestURI;
        if (to.indexOf("@") == -1) {
            requestURI = addressFactory.createSipURI(null, to);
        } else {
            String toUsername = to.substring(0, to.indexOf("@"));
            toUsername = toUsername.replace("#", "%23");
            String toHost = to.substring(to.indexOf("@") + 1);
            requestURI = addressFactory.createSipURI(toUsername, toHost);
        }
        return requestURI;
    }
    
    
    /**
     * Uses the same user and host split as createRequestURI, wrapped in an Address with no display
     * name. A null tag leaves To untagged, as for a request that opens a new dialog, while the
     * in-dialog SUBSCRIBE passes the remote tag.
     */
    public ToHeader createToHeader(String to, String tag) throws ParseException {
        SipURI requestURI;
        if (to.indexOf("@") == -1) {
            requestURI = addressFactory.createSipURI(null, to);
        } else {
            String toUsername = to.substring(0, to.indexOf("@"));
            toUsername = toUsername.replace("#", "%23");
            String toHost = to.substring(to.indexOf("@") + 1);
            requestURI = addressFactory.createSipURI(toUsername, toHost);
        }
        Address toAddress = addressFactory.createAddress(requestURI);
        ToHeader toHeader = headerFactory.createToHeader(toAddress, tag);
        return toHeader;
    }
    
    
    /**
     * Unlike the request URI, "from" must contain "@": without one indexOf returns -1 and
     * substring(0, -1) throws. The host comes from the "from" string, not from the local IP.
     */
    public ContactHeader createContactHeader(String from, String transport) throws ParseException {
        String toUsername = from.substring(0, from.indexOf("@"));
        toUsername = toUsername.replace("#", "%23");
        String toHost = from.substring(from.indexOf("@") + 1);
        SipURI contactURI = addressFactory.createSipURI(toUsername, toHost);
        // A port is written only when the listening point is not on 5060, the default SIP port, so
        // a provider on 5080 over udp yields user@host:5080;transport=udp, while one on 5060
        // yields user@host;transport=udp.
        if (sipProvider.getListeningPoint(transport).getPort() != 5060) {
            contactURI.setPort(sipProvider.getListeningPoint(transport).getPort());
        }
        contactURI.setTransportParam(transport);
        Address address = addressFactory.createAddress(contactURI);
        return headerFactory.createContactHeader(address);
    }
        
    
    /**
     * Each call stamps a new random tag from createTag, so headers built from the same string get
     * independent tags unless the caller overwrites one. As with Contact, the string must contain
     * "@" or substring throws.
     */
    public FromHeader createFromHeader(String from) throws ParseException {        
        String toUsername = from.substring(0, from.indexOf("@"));
        toUsername = toUsername.replace("#", "%23");
        String toHost = from.substring(from.indexOf("@") + 1);
        SipURI fromURI = addressFactory.createSipURI(toUsername, toHost);
        Address fromAddress = addressFactory.createAddress(fromURI);
        FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, createTag());
        return fromHeader;
    }
    
    /**
     * A null or empty display name falls back to the one-argument form, giving a bare URI;
     * otherwise the display name is set on the Address and the same split and random tag apply.
     */
    public FromHeader createFromHeader(String username, String displayName) throws ParseException {
        if (displayName == null || displayName.isEmpty()) {
            return createFromHeader(username);
        } else {
            String toUsername = username.substring(0, username.indexOf("@"));
            toUsername = toUsername.replace("#", "%23");
            String toHost = username.substring(username.indexOf("@") + 1);
            SipURI fromURI = addressFactory.createSipURI(toUsername, toHost);
            Address fromAddress = addressFactory.createAddress(displayName, fromURI);
            FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, createTag());
            return fromHeader;
        }
    }

    
    /**
     * Returns a one-element list because the message factory takes the Via stack as a list; the
     * branch argument is null, so the header is built without a branch parameter.
     */
    public List<ViaHeader> createViaHeaders(String ip, int port, String transport) throws ParseException, InvalidArgumentException {
        LinkedList<ViaHeader> viaHeaders = new LinkedList<ViaHeader>();
        ViaHeader viaHeader = headerFactory.createViaHeader(ip, port, transport, null);
        viaHeaders.add(viaHeader);
        return viaHeaders;
    }
    
    
    /**
     * Builds an out-of-dialog request. A null callID is replaced with a fresh one from the
     * provider, To has no tag, From gets a new random tag, and Via uses the caller's ip with the
     * provider's port for the transport. No Contact header is added here.
     */
    public Request createRequest(String to, String from, String method, CallIdHeader callID, long cseq, String ip, String transport) throws ParseException, InvalidArgumentException {
        SipURI requestURI = createRequestURI(to, transport);
        if (callID == null) {
            callID = sipProvider.getNewCallId();
        }
        // The CSeq method is set to the request method, which SIP requires to match; the number is
        // whatever the caller supplies.
        CSeqHeader cSeq = headerFactory.createCSeqHeader(cseq, method);
        FromHeader fromHeader = createFromHeader(from);
        ToHeader toHeader = createToHeader(to, null);
        List<ViaHeader> viaHeaders = createViaHeaders(ip, sipProvider.getListeningPoint(transport).getPort(), transport);
        // 70 is the initial Max-Forwards value RFC 3261 recommends.
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
        
        Request request = messageFactory.createRequest(requestURI, method, callID, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);
        
        UserAgentHeader uaHeader = createUserAgentHeader(USER_AGENT);
        request.addHeader(uaHeader);
        
        AllowHeader allowHeader = headerFactory.createAllowHeader(ALLOW_METHODS);
        request.addHeader(allowHeader);
        
        return request;
    }
    
    /**
     * Same as the method above except that From may carry a display name; a null or empty display
     * name gives the identical result.
     */
    public Request createRequest(String to, String fromUsername, String fromDisplayName, String method, CallIdHeader callID, long cseq, String ip, String transport) throws ParseException, InvalidArgumentException {
        SipURI requestURI = createRequestURI(to, transport);
        if (callID == null) {
            callID = sipProvider.getNewCallId();
        }
        CSeqHeader cSeq = headerFactory.createCSeqHeader(cseq, method);
        FromHeader fromHeader = createFromHeader(fromUsername, fromDisplayName);
        ToHeader toHeader = createToHeader(to, null);
        List<ViaHeader> viaHeaders = createViaHeaders(ip, sipProvider.getListeningPoint(transport).getPort(), transport);
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);

        Request request = messageFactory.createRequest(requestURI, method, callID, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);

        UserAgentHeader uaHeader = createUserAgentHeader(USER_AGENT);
        request.addHeader(uaHeader);

        AllowHeader allowHeader = headerFactory.createAllowHeader(ALLOW_METHODS);
        request.addHeader(allowHeader);

        return request;
    }
    
    
    /**
     * registrar sets only the request URI, while To and From come from their own strings. callId
     * is used as given, with no fallback to a fresh one. Contact is derived from from, and Expires
     * carries expires seconds.
     */
    public Request createRegister(String registrar, String to, String from, long cseq, CallIdHeader callId, String ip, String transport, int expires) throws ParseException, InvalidArgumentException {
        SipURI requestURI = createRequestURI(registrar, transport);
        CSeqHeader cSeq = headerFactory.createCSeqHeader(cseq, "REGISTER");
        FromHeader fromHeader = createFromHeader(from);
        ToHeader toHeader = createToHeader(to, null);
        List<ViaHeader> viaHeaders = createViaHeaders(ip, sipProvider.getListeningPoint(transport).getPort(), transport);
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);   
        Request register = messageFactory.createRequest(requestURI, "REGISTER", callId, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);
        
        ContactHeader contact = createContactHeader(from, transport);
        register.addHeader(contact);
        
        ExpiresHeader expiresHeader = headerFactory.createExpiresHeader(expires);
        register.addHeader(expiresHeader);
        
        UserAgentHeader uaHeader = createUserAgentHeader(USER_AGENT);
        register.addHeader(uaHeader);

        AllowHeader allowHeader = headerFactory.createAllowHeader(ALLOW_METHODS);
        register.addHeader(allowHeader);
        
        return register;
    }
    
    
    /**
     * Always opens a new presence subscription, with a fresh Call-ID and an untagged To. It adds
     * Contact, Event and Allow-Events "presence", Accept application/pidf+xml, Expires, a
     * Content-Type of application/sdp and User-Agent, but no Allow header, unlike createRequest.
     */
    public Request createSubscribe(String address, String from, long cseq, String ip, String transport, int expires) throws ParseException, InvalidArgumentException {
        SipURI requestURI = createRequestURI(address, transport);
        
        CallIdHeader callID = sipProvider.getNewCallId();
        
        CSeqHeader cSeq = headerFactory.createCSeqHeader(cseq, "SUBSCRIBE");
        
        FromHeader fromHeader = createFromHeader(from);
        
        ToHeader toHeader = createToHeader(address, null);
        
        List<ViaHeader> viaHeaders = createViaHeaders(ip, sipProvider.getListeningPoint(transport).getPort(), transport);
        
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
        
        
        Request subscribe = messageFactory.createRequest(requestURI, "SUBSCRIBE", callID, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);
        
        ContactHeader contact = createContactHeader(from, transport);
        subscribe.addHeader(contact);
        
        EventHeader eventHeader = headerFactory.createEventHeader("presence");
        subscribe.addHeader(eventHeader);
        
        AllowEventsHeader allowEventsHeader = headerFactory.createAllowEventsHeader("presence");
        subscribe.addHeader(allowEventsHeader);
        
        AcceptHeader acceptHeader = headerFactory.createAcceptHeader("application", "pidf+xml");
        subscribe.addHeader(acceptHeader);
        
        ExpiresHeader expiresHeader = headerFactory.createExpiresHeader(expires);
        subscribe.addHeader(expiresHeader);
        
        ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
        subscribe.addHeader(contentTypeHeader);
        
        UserAgentHeader uaHeader = createUserAgentHeader(USER_AGENT);
        subscribe.addHeader(uaHeader);
        
        return subscribe;
    }
    
    /**
     * Carries the same headers as the method above, with From showing displayName when one is
     * given and Contact built from username.
     */
    public Request createSubscribe(String address, String username, String displayName, long cseq, String ip, String transport, int expires) throws ParseException, InvalidArgumentException {
        SipURI requestURI = createRequestURI(address, transport);
        
        CallIdHeader callID = sipProvider.getNewCallId();
        
        CSeqHeader cSeq = headerFactory.createCSeqHeader(cseq, "SUBSCRIBE");
        
        FromHeader fromHeader = createFromHeader(username, displayName);
        
        ToHeader toHeader = createToHeader(address, null);
        
        List<ViaHeader> viaHeaders = createViaHeaders(ip, sipProvider.getListeningPoint(transport).getPort(), transport);
        
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
        
        
        Request subscribe = messageFactory.createRequest(requestURI, "SUBSCRIBE", callID, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);
        
        ContactHeader contact = createContactHeader(username, transport);
        subscribe.addHeader(contact);
        
        EventHeader eventHeader = headerFactory.createEventHeader("presence");
        subscribe.addHeader(eventHeader);
        
        AllowEventsHeader allowEventsHeader = headerFactory.createAllowEventsHeader("presence");
        subscribe.addHeader(allowEventsHeader);
        
        AcceptHeader acceptHeader = headerFactory.createAcceptHeader("application", "pidf+xml");
        subscribe.addHeader(acceptHeader);
        
        ExpiresHeader expiresHeader = headerFactory.createExpiresHeader(expires);
        subscribe.addHeader(expiresHeader);
        
        ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
        subscribe.addHeader(contentTypeHeader);
        
        UserAgentHeader uaHeader = createUserAgentHeader(USER_AGENT);
        subscribe.addHeader(uaHeader);
        
        return subscribe;
    }
    
    
    /**
     * This builds an in-dialog SUBSCRIBE by reusing the dialog's Call-ID and putting the local tag
     * on From and the remote tag on To. The Expires value is always 3600 here.
     */
    public Request createSubscribe(Dialog dialog, long cseq, String ip, String transport) throws ParseException, InvalidArgumentException {
        // Both parties are reduced to "user@host", so display names and URI parameters are dropped
        // and the request URI targets the remote party's address. A remote party that is not a SIP
        // URI yields null here, and createRequestURI then throws on it.
        String toString = extractAddress(dialog.getRemoteParty());
        String fromString = extractAddress(dialog.getLocalParty());
        SipURI requestURI = createRequestURI(toString, transport);
        CallIdHeader callID = dialog.getCallId();
        CSeqHeader cSeq = headerFactory.createCSeqHeader(cseq, "SUBSCRIBE");
        // createFromHeader assigns a random tag, which the next line replaces with the dialog's
        // local tag so the request matches the existing dialog.
        FromHeader fromHeader = createFromHeader(fromString);
        fromHeader.setTag(dialog.getLocalTag());
        ToHeader toHeader = createToHeader(toString, dialog.getRemoteTag());
        List<ViaHeader> viaHeaders = createViaHeaders(ip, sipProvider.getListeningPoint(transport).getPort(), transport);
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
    
        Request subscribe = messageFactory.createRequest(requestURI, "SUBSCRIBE", callID, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);
        
        ContactHeader contact = createContactHeader(fromString, transport);
        subscribe.addHeader(contact);
        
        EventHeader eventHeader = headerFactory.createEventHeader("presence");
        subscribe.addHeader(eventHeader);
        
        AllowEventsHeader allowEventsHeader = headerFactory.createAllowEventsHeader("presence");
        subscribe.addHeader(allowEventsHeader);
        
        AcceptHeader acceptHeader = headerFactory.createAcceptHeader("application", "pidf+xml");
        subscribe.addHeader(acceptHeader);
        
        ExpiresHeader expiresHeader = headerFactory.createExpiresHeader(3600);
        subscribe.addHeader(expiresHeader);
        
        ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
        subscribe.addHeader(contentTypeHeader);
        
        UserAgentHeader uaHeader = createUserAgentHeader(USER_AGENT);
        subscribe.addHeader(uaHeader);
        
        return subscribe;
    }
    
    
    /**
     * Sends a NOTIFY inside the given dialog. From and To are made directly from the dialog's
     * party addresses, keeping their display names, and carry the dialog's local and remote tags
     * instead of fresh ones. Only "presence", matched case-insensitively, and "refer", matched
     * exactly, are handled; any other event returns null.
     */
    public Request createNotify(String ip, String transport, String event, String subscriptionState, String body, Dialog dialog) throws ParseException, InvalidArgumentException {
        Address localAddress = dialog.getLocalParty();
        Address remoteAddress = dialog.getRemoteParty();
        String toString = extractAddress(remoteAddress); 
        SipURI requestURI = createRequestURI(toString, transport);
        List<ViaHeader> viaHeaders = createViaHeaders(ip, sipProvider.getListeningPoint(transport).getPort(), transport);
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);   
        FromHeader fromHeader = headerFactory.createFromHeader(localAddress, dialog.getLocalTag());        
        ToHeader toHeader = headerFactory.createToHeader(remoteAddress, dialog.getRemoteTag());
        // CSeq is taken as one past our own last sequence number in the dialog, so a dialog whose
        // local CSeq is 41 yields a NOTIFY with CSeq 42.
        long cseq = dialog.getLocalSeqNumber() + 1;
        CSeqHeader cseqHeader = headerFactory.createCSeqHeader(cseq, "NOTIFY");
        CallIdHeader callIdHeader = dialog.getCallId();
        
        Request request = null;
        if (event.equalsIgnoreCase("presence")) {
            // A null body gives a NOTIFY with no content and Expires 0; a body is sent as
            // application/pidf+xml with CRLF appended.
            if (body == null) {
                request = messageFactory.createRequest(requestURI, "NOTIFY", callIdHeader, cseqHeader, fromHeader, toHeader, viaHeaders, maxForwards);
                ExpiresHeader expiresHeader = headerFactory.createExpiresHeader(0);
                request.setHeader(expiresHeader);
            } else {
                body = body + "\r\n";
                ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "pidf+xml");
                request = messageFactory.createRequest(requestURI, "NOTIFY", callIdHeader, cseqHeader, fromHeader, toHeader, viaHeaders, maxForwards, contentTypeHeader, body);
            }
            // Any state other than exactly "active" gets a timeout reason, so "terminated" becomes
            // "terminated;reason=timeout".
            SubscriptionStateHeader subscriptionStateHeader = headerFactory.createSubscriptionStateHeader(subscriptionState);
            if (!subscriptionState.equals("active")) {
                subscriptionStateHeader.setReasonCode("timeout");
            }
            request.addHeader(subscriptionStateHeader);

            EventHeader eventHeader = headerFactory.createEventHeader("presence");
            request.addHeader(eventHeader);
        } else if (event.equals("refer")) {
            // The body is sent as message/sipfrag, a fragment of a SIP message, with CRLF
            // appended.
            body = body + "\r\n";
            ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("message", "sipfrag");
            request = messageFactory.createRequest(requestURI, "NOTIFY", callIdHeader, cseqHeader, fromHeader, toHeader, viaHeaders, maxForwards, contentTypeHeader, body);
            EventHeader eventHeader = headerFactory.createEventHeader("refer");
            request.addHeader(eventHeader);
            SubscriptionStateHeader subscriptionStateHeader = headerFactory.createSubscriptionStateHeader(subscriptionState);
            // An active refer subscription is given expires=60; any other state gets a noResource
            // reason, for example "terminated;reason=noResource".
            if (subscriptionState.equals("active")) {
                subscriptionStateHeader.setExpires(60);
            } else {
                subscriptionStateHeader.setReasonCode("noResource");
            }
            request.addHeader(subscriptionStateHeader);
        }
        return request;
    }
    
     
    /**
     * Sends a standalone NOTIFY toward the registrar with Event "keep-alive" and
     * Subscription-State "active". It uses a fresh Call-ID, an untagged To and the caller's cseq,
     * so it belongs to no dialog. Contact is derived from from, which must contain "@".
     */
    public Request createNotify(String registrar, String from, String ip, String transport, long cseq) throws ParseException, InvalidArgumentException {
        SipURI requestURI = createRequestURI(registrar, transport);
        FromHeader fromHeader = createFromHeader(from);
        ToHeader toHeader = createToHeader(registrar, null);
        List<ViaHeader> viaHeaders = createViaHeaders(ip, sipProvider.getListeningPoint(transport).getPort(), transport);
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);   
        CSeqHeader cseqHeader = headerFactory.createCSeqHeader(cseq, "NOTIFY");
        CallIdHeader callID = sipProvider.getNewCallId();
        
        Request request = messageFactory.createRequest(requestURI, "NOTIFY", callID, cseqHeader, fromHeader, toHeader, viaHeaders, maxForwards);
        
        SubscriptionStateHeader subscriptionStateHeader = headerFactory.createSubscriptionStateHeader("active");
        request.addHeader(subscriptionStateHeader);
        
        ContactHeader contact = createContactHeader(from, transport);
        request.addHeader(contact);

        UserAgentHeader uaHeader = createUserAgentHeader(USER_AGENT);
        request.addHeader(uaHeader);

        EventHeader eventHeader = headerFactory.createEventHeader("keep-alive");
        request.addHeader(eventHeader);
        
        return request;
    }
    
    // Builds a 10-character tag from random lowercase letters and digits.
    public String createTag() {
        // Builds ten characters, each chosen by comparing two independent random draws, which
        // picks a letter roughly half the time.
        String tag = new String();
        for (int i = 0; i < 10; i++) {
            // The casts truncate, so letters come from code points 97 to 121 and digits from 48 to
            // 57.
            if (Math.random()*10 < Math.random()*10)
                tag += (char) (Math.random()*25 + 97);
            else
                tag += (char) (Math.random()*10 + 48);
        }
        return tag;
    }
    
    /**
     * The factory takes a list of product tokens, so the single name is wrapped in a one-element
     * list; within this class USER_AGENT is the only value passed.
     */
    public UserAgentHeader createUserAgentHeader(String uaName) throws ParseException {
        LinkedList<String> ua = new LinkedList<String>();
        ua.add(uaName);
        UserAgentHeader uaHeader = headerFactory.createUserAgentHeader(ua);
        return uaHeader;
    }

}
