package com.garvovia.protocol.sip;

import com.garvovia.control.AppletLog;
import com.garvovia.control.Controller;
import com.garvovia.control.Reporter.ErrorCode;
import com.garvovia.control.events.CallAcceptedEvent;
import com.garvovia.control.events.CallCanceledEvent;
import com.garvovia.control.events.CallDeclinedEvent;
import com.garvovia.control.events.CallEstablishedEvent;
import com.garvovia.control.events.CallFinishedEvent;
import com.garvovia.control.events.IncomingCallEvent;
import com.garvovia.control.events.IncomingMessageEvent;
import com.garvovia.control.events.InfoEvent;
import com.garvovia.control.events.NotificationEvent;
import com.garvovia.control.events.OperationTimeoutEvent;
import com.garvovia.control.events.RegistrationEvent;
import com.garvovia.control.events.UserBusyEvent;
import com.garvovia.pidf.parser.NoteTag;
import com.garvovia.pidf.parser.PresenceTag;
import com.garvovia.pidf.parser.TupleTag;
import com.garvovia.pidf.parser.XMLpidfParser;
import com.garvovia.presence.Notifier;
import com.garvovia.presence.PresentityManager;
import com.garvovia.presence.Subscriber;
import com.garvovia.session.SessionRegistrationState;
import com.garvovia.shared.protocol.sip.MessageUtilities;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaConference;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaMessage;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaParticipant;
import com.garvovia.shared.protocol.sip.headers.XGarvoViaParticipantData;
import com.garvovia.shared.utilities.NetworkUtilities;

import gov.nist.javax.sip.header.AuthenticationHeader;
import gov.nist.javax.sip.header.ReferTo;
import gov.nist.javax.sip.header.extensions.Replaces;
import gov.nist.javax.sip.stack.SIPDialog;

import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.URI;
import javax.sip.header.AcceptHeader;
import javax.sip.header.AcceptLanguageHeader;
import javax.sip.header.AllowHeader;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.SupportedHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

/**
 * Handles the SIP stack.
 */
public class SipManager implements SipListener {

	/**
	 * Types of SIP authorization methods.
	 */
	private enum AuthenticationType {
		/**
		 * Stays NotSet until a challenge to a non-REGISTER request picks Web (401) or Proxy (407).
		 * createSession() resets it.
		 */
		NotSet,
		Proxy,
		Web
	}
	
	/**
	 * SIP client states in authentication process.
	 */
	private enum AuthenticationState {
		
		/**
		 * Initial becomes AuthorizationRequested on the first 401/407 to a non-REGISTER request. A
		 * second challenge gives Unauthorized and no retry. A 200 to INVITE gives Authorized.
		 * createSession() resets it to Initial.
		 */
		Initial,
		AuthorizationRequested,
		Authorized,
		Unauthorized
	}
	
	/**
	 * States of the registration process.
	 */
	private enum RegistrationState {
		
		/**
		 * Initial becomes AuthorizationRequested on the first 401/407 to REGISTER, Registered on a
		 * 200, and Unauthorized on any further challenge. register() and createSession() reset it
		 * to Initial.
		 */
		Initial,
		AuthorizationRequested,
		Registered,
		Unauthorized
	}
	
	/**
	 * Type of SIP authentication
	 */
	private AuthenticationType m_authenticationType = AuthenticationType.NotSet;

	/**
	 * Logger.
	 */
	private static AppletLog m_log = new AppletLog(Logger.getLogger(Controller.class.getName()));
	
	/**
	 * Factory for SIP stack.
	 */
	private SipFactory m_sipFactory;
	/**
	 * SIP stack.
	 */
	private SipStack m_sipStack;
	/**
	 * SIP provider.
	 */
	public SipProvider m_sipProvider;
	/**
	 * Authentication state.
	 */
	private AuthenticationState m_authenticationState;
	/**
	 * Registration state.
	 */
	private RegistrationState m_registrationState;
	/**
	 * Listening point.
	 */
	private ListeningPoint m_udp;
	/**
	 * Utility class for message creation.
	 */
	private MessageUtilities m_messageUtils;
	/**
	 * Presentity manager.
	 */
	private PresentityManager m_presentityManager;
	/**
	 * Main dialog.
	 */
	private Dialog m_dialog;
	/**
	 * Controller.
	 */
	private Controller m_control;
	/**
	 * Utility class for authentication.
	 */
	private AuthUtilities m_authUtilities;
	/**
	 * Outbound SIP proxy.
	 */
	private String m_outBoundProxy;
	/**
	 * SIP port.
	 */
	private int m_sipPort;
	/**
	 * Conference room id
	 */
	private int m_conferenceId;
	/**
	 * Sent register transaction.
	 */
	private ClientTransaction m_registerTransaction; 
	/**
	 * Sent INVITE client transaction.
	 */
	private ClientTransaction m_sentInviteTransaction;
	/**
	 * Tag of last message.
	 */
	private String m_lastTag;
	/**
	 * Response sender in invite process.
	 */
	private ResponseSender m_responseSender;
	/**
	 * The way of authentication.
	 */
	private boolean m_javaAuthenticate;
	/**
	 * Authorization header.
	 */
	private AuthenticationHeader m_webmailAuthorizationHeader;
	/**
	 * Register request.
	 */
	private Request m_register;
	/**
	 * Register Call-ID.
	 */
	private CallIdHeader m_registerCallId;
	/**
	 * Register cseq.
	 */
	private long m_registerCseq;
	/**
	 * Deregistration finished.
	 */
	private boolean m_deregistraionFinished;
	/**
	 * Authorization header.
	 */
	private AuthorizationHeader m_authorizationHeader;
	/**
	 * Request that initially failed but is re-sent after authorization.
	 */
	private Request m_authorizationRequest;
	/**
	 * From header.
	 */
	private Header m_fromHeader;
	/**
	 * To header.
	 */
	private Header m_toHeader;
	/**
	 * Current user participant id
	 */
	private String m_participantId;
	/**
	 * Auxiliary variable - whether 183 Session Progress was received.
	 */
	private boolean m_sessionProgressReceived = false;
	/**
	 * Dialog for performing attended transfer.
	 */
	private Dialog m_referDialog;
	/**
	 * Service for deregistration.
	 */
	private ExecutorService m_executorService;
	/**
	 * Deregistration task. Until removeBinding() makes one, a task nobody waits for, so that a
	 * REGISTER timeout or response before any deregistration has one to mark finished.
	 */
	private DeregistrationTask m_deregistrationTask = new DeregistrationTask();

	/**
	 * Gets participant id assigned by server
	 * @return id
	 */
	public String getParticipantId() {
		return m_participantId;
	}

	/**
	 * Returns the address of outbound proxy.
	 * @return address or null
	 */
	public String getOutBoundProxy() {return m_outBoundProxy;}

	/**
	 * Returns the SIP port for outbound proxy.
	 * @return SIP port or 0
	 */
	public int getSipPort() {return m_sipPort;}

	/**
	 * Returns reference to presentity manager.
	 * @return presentity manager
	 */
	public PresentityManager getPresentityManager() {return m_presentityManager;}
	
	/**
	 * The SIP stack is built by initialize(), not here. The registration state stays null until
	 * register() or createSession().
	 */
	public SipManager(Controller control, String server, int sipPort) {
		doLog("SipManager constructor");
    	m_control = control;
    	m_outBoundProxy = server;
    	m_sipPort = sipPort;
    	m_authenticationState = AuthenticationState.Initial;
    	m_authUtilities = AuthUtilities.getInstance();
	}
	
	/**
	 * INFO log.
	 * @param message to be logged
	 */
	private static void doLog(String message) {
		if (m_log != null) {
			m_log.doLog(message);
		}
	}
	
	/**
	 * Logs a message together with the exception message.
	 * @param message to be added to ex. message
	 * @param e exception
	 */
	private static void doLog(String message, Exception e) {
		doLog(String.format("%s:%s", message, e.getMessage()));
	}

	/**
	 * Initializes SIP Manager.
	 * 
	 * @return True if Manager successfully initialized, otherwise false.
	 */
    public boolean initialize() {
    	boolean initialized = false;
    	m_sipFactory = SipFactory.getInstance();
        // Selects the NIST implementation of JAIN SIP, which the gov.nist classes used here belong
        // to.
        m_sipFactory.setPathName("gov.nist");
        try {
        	Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "GarvoViaWebPhone");
            // The stack creates dialogs itself, so getDialog() on new transactions returns a
            // dialog that this class keeps in m_dialog.
            properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");
            // The format is host:port/transport; server "pbx" and port 5060 give "pbx:5060/UDP".
            // Requests leave through this proxy.
            properties.setProperty("javax.sip.OUTBOUND_PROXY", String.format("%s:%d/UDP", m_outBoundProxy, m_sipPort));
            properties.setProperty("javax.sip.MAX_MESSAGE_SIZE", "1548");
            properties.setProperty("javax.sip.CACHE_CLIENT_CONNECTIONS", "false");
            properties.setProperty("javax.sip.TRACE_LEVEL", "0");
            
            m_sipStack = m_sipFactory.createSipStack(properties);
            // Without a free UDP port no provider is created and false is returned. Any exception
            // from the stack is logged and also yields false.
            if (startListeners()) {
	            m_sipProvider = m_sipStack.createSipProvider(m_udp);
	            m_sipProvider.addSipListener(this);
	            m_messageUtils = new MessageUtilities(m_sipFactory, m_sipProvider, "GarvoVia Webphone");
	            m_messageUtils.setVersion(m_control.getVersion());
	            m_presentityManager = new PresentityManager(this, m_messageUtils);
	            initialized = true;
            }
        } catch (Exception e) {
        	doLog("Problem initializing SIP stack.", e);
        }
        return initialized;
    }

    /**
     * Starts listening points.
     * @return true if started 
     */
    public boolean startListeners() {
    	boolean started = false;
    	// The wildcard address makes the stack listen on all local interfaces.
    	String ip = "0.0.0.0";
    	int attempts = 0;
    	int maxAttempts = 100;
    	// Up to 100 random ports are tried. Each is probed by binding and closing a DatagramSocket
    	// before the stack takes it.
    	do {
    		int port = NetworkUtilities.generateRandomPortNumber();
    		try {
    			DatagramSocket socket = new DatagramSocket(port);
    			socket.close();
    			m_udp = m_sipStack.createListeningPoint(ip, port, "UDP");
    			started = true;
    		} catch (Exception e) {
    			doLog(String.format("Port %d already in use", port), e);
    		}
    		attempts++;
    	} while (started == false && attempts < maxAttempts);
    	return started;
    }

    /**
     * Sends the keep alive message.
     */
    public void sendKeepAliveMessage() {
		try {
            Request notify = m_messageUtils.createNotify(m_control.getRegistrar(),
                    m_control.getUsername(), 
                    m_control.getHost(), "UDP",
                    MessageUtilities.generateCSeq());
            ClientTransaction transaction = m_sipProvider.getNewClientTransaction(notify);
            transaction.sendRequest();
            doLog("Keep alive sent");
		} catch (Exception e) {
			doLog("Error creating NOTIFY message", e);
			m_control.processException(e, ErrorCode.Keep);
		}
    }
    
    private String createContactURI() {
    	return createContactURI(m_control.getUsername(), m_control.getHost());
    }

    private String createContactURI(String username, String host) {
    	// The login must contain '@'. Only the part before it is kept and joined with the local
    	// host, so "user@domain" and host "h" give "user@h". Without '@', substring throws
    	// StringIndexOutOfBoundsException.
    	String userPart = username.substring(0, username.indexOf("@"));
        return String.format("%s@%s", userPart, host);
    }
    
    /**
     * Returns the call id of the current session. Returns null if there is not an
     * active session
     * @return The callId of the current session. Null if there is not such.
     */
    public String getCallId()
    {
        // Null whenever there is no current dialog, so callers comparing Call-IDs must allow null.
        String callId = null;

        if(m_dialog != null){
        	CallIdHeader callIdHeader = m_dialog.getCallId();
            if(callIdHeader != null) {
                callId = callIdHeader.getCallId();
                doLog(String.format("CallId is %s", callId));
            } else {
                doLog("CallIdHeader in dialog is not present");
            }
        } else {
            doLog("Dialog is not set");
        }

        return callId;
    }

    /**
     * Creates new session.
     * @param to target address and port
     * @param sdpData SDP body of request
     * @param conferenceCall whether conference headers are added
     * @return True when request was sent, otherwise false
     */
	public boolean createSession(String to, String sdpData, boolean conferenceCall) {
		boolean created = false;
		doLog("Creating session");
		Request invite = null;
		long cSeq = MessageUtilities.generateCSeq();
		// Per-session state is reset so that a challenge to this INVITE starts a fresh
		// authentication round. Headers and tags from an earlier call are then not reused for BYE
		// or ACK.
		m_lastTag = null;
		m_sessionProgressReceived = false;
		m_authenticationType = AuthenticationType.NotSet;
		m_authenticationState = AuthenticationState.Initial;
		m_registrationState = RegistrationState.Initial;
		m_authorizationHeader = null;
		m_authorizationRequest = null;
		m_toHeader = null;
		m_fromHeader = null;
		try {
			invite = m_messageUtils.createRequest (to, m_control.getUsername(), 
					m_control.getDisplayName(), "INVITE", null, cSeq, 
					m_control.getHost(), m_sipPort, "UDP");
			
			// Add contact
			String from = createContactURI();
			ContactHeader contactHeader = m_messageUtils.createContactHeader(from, "UDP");
			invite.addHeader(contactHeader);

			if (conferenceCall) {
				int conferenceId = -1;
				// The greedy prefix picks the digits between the last '*' that is followed by
				// digits and '@'. "room*123@host" gives 123, and "a*1*23@host" gives 23. No match
				// leaves -1. A number too large for int throws, and createSession() returns false.
				Pattern pattern = Pattern.compile("^.*\\*(\\d+)@.*$");
				Matcher match = pattern.matcher(to);
				if (match.find()) {
					conferenceId = Integer.parseInt(match.group(1));
				}
				XGarvoViaConference garvoviaHeader = new XGarvoViaConference();
				garvoviaHeader.setId(conferenceId);
				invite.addHeader(garvoviaHeader);

				XGarvoViaParticipantData garvoviaParticipantData = new XGarvoViaParticipantData();
				// Participant data is URL-encoded as UTF-8 before it goes into the header.
				garvoviaParticipantData.setData(NetworkUtilities.URLEncode(m_control.getParticipantData(), "UTF-8"));
				invite.addHeader(garvoviaParticipantData);
				
				m_conferenceId = conferenceId;
			}
			
			// create and add 'Supported' header.
            SupportedHeader supported = m_messageUtils.getHeaderFactory().createSupportedHeader("replaces");
            invite.addHeader(supported);
            
			ContentTypeHeader contentTypeHeader = m_messageUtils.getHeaderFactory().createContentTypeHeader("application", "sdp");
    		invite.setContent(sdpData.getBytes(), contentTypeHeader);
            doLog(invite.toString());
    		m_sentInviteTransaction = m_sipProvider.getNewClientTransaction(invite);
    		m_sentInviteTransaction.sendRequest();
    		doLog("Message sent");
    	    // With automatic dialog support the new transaction already has a dialog. It becomes
    	    // the current one before any response arrives.
    	    m_dialog = m_sentInviteTransaction.getDialog();
    	    doLog(String.format("Dialog state: %s", m_dialog.getState()));
    	    m_control.processEvent(new InfoEvent("Waiting for reply"));
			created = true;
		} catch (Exception e) {
			doLog("Error in creating session", e);
		}
		return created;
	}
	
	/**
	 * Closes the session.
	 * @return False if sending BYE or CANCEL failed.
	 */
    public boolean closeSession() {
		boolean closed = true;
		doLog("Closing session");
		doLog(String.format("Dialog state: %s", m_dialog != null ? m_dialog.getState() : "null"));
		DialogState dialogState;
		// CONFIRMED gets BYE and EARLY gets CANCEL. Any other state, or no dialog, only clears the
		// local state. CallFinishedEvent is sent in every case, even when sending failed.
		if (m_dialog != null && (dialogState = m_dialog.getState()) != null) {
			if (dialogState.equals(DialogState.CONFIRMED)){
				doLog("Closing confirmed dialog");
				// send bye
    			String from = createContactURI();
				try {
					Request bye = m_dialog.createRequest("BYE");
					// BYE reuses the To and From headers and the To tag taken from the 200 OK, and
					// its Via host is set to the local host. The called side got no 200 OK and keeps
					// the dialog's headers.
					if (m_toHeader != null) {
						bye.setHeader(m_toHeader);
						bye.setHeader(m_fromHeader);
					}
					bye.setHeader(m_messageUtils.createContactHeader (from, "UDP"));
					MaxForwardsHeader mf = m_messageUtils.getHeaderFactory().createMaxForwardsHeader(70);
					bye.addHeader(mf);
					ViaHeader via = (ViaHeader) bye.getHeader("Via");
					via.setHost(m_control.getHost());
					if (m_lastTag != null) ((ToHeader)bye.getHeader("To")).setTag(m_lastTag);
					doLog(bye.toString());
					ClientTransaction ct = m_sipProvider.getNewClientTransaction(bye);
					m_dialog.sendRequest(ct);
					doLog ("BYE request sent");
				} catch (Exception e) {
					doLog("Error closing session", e);
					closed = false;
				}
			} else if (dialogState.equals(DialogState.EARLY)) {
				doLog ("Early dialog");
				// sending CANCEL
				try {
		    		// sendCancel() catches SipException itself, so only other exceptions reach
		    		// this catch.
		    		sendCancel();
			    } catch (Exception e) {
					doLog("Error sending cancel", e);
					closed = false;
			    }
			}
		}
		m_sentInviteTransaction = null;
		m_dialog = null;
		m_referDialog = null;
		doLog("sending CallFinishedEvent");
		m_control.processEvent(new CallFinishedEvent("hangup", this));
		return closed;
	}
	    
	/**
	 * Sends subscription to outBoundProxy.
	 * @param address to subscribe
	 * @param expires subscription
	 */
	public void sendSubscribe(String address, int expires) {
		doLog("SipManager:: sendSubscribe(" + address + ", " + expires + ")");
		try {
            Request subscribe = m_messageUtils.createSubscribe(address, 
                    m_control.getUsername(), m_control.getDisplayName(),
                    MessageUtilities.generateCSeq(), m_control.getHost(), 
                    "UDP", expires);
			// the Contact names this host, as in REGISTER and INVITE: NOTIFYs are sent to it
			subscribe.setHeader(m_messageUtils.createContactHeader(createContactURI(), "UDP"));

			doLog(String.format("Sending subscribe: %s", subscribe.toString()));
			ClientTransaction subscribeTransaction = m_sipProvider.getNewClientTransaction(subscribe);
			subscribeTransaction.sendRequest();
		} catch (Exception e) {
			doLog("Error creating SUBSCRIBE message", e);
			m_control.processException(e, ErrorCode.Subscribe);
		}
	}
	
	public void sendSubscribe(Dialog subscribeDialog) {
		Dialog sDialog = subscribeDialog;
		doLog(String.format("SipManager:: sendSubscribe(%s)", sDialog.toString()));
		try {
			// Refreshes inside the existing subscription dialog. The request is built from the
			// dialog's local sequence number and sent through the dialog.
			Request subscribe = m_messageUtils.createSubscribe(sDialog, sDialog.getLocalSeqNumber(),
					m_control.getHost(), "UDP");
			doLog(String.format("Sending subscribe: %s", subscribe));
			ClientTransaction subscribeTransaction = m_sipProvider.getNewClientTransaction(subscribe);
			sDialog.sendRequest(subscribeTransaction);
		} catch (Exception e) {
			doLog("Error creating SUBSCRIBE message", e);
			m_control.processException(e, ErrorCode.Subscribe);
		}
	}

	/**
	 * Registers to outBoundProxy with configured period and user data.
	 */
	public void register() {
		register(true);
	}
	
	/**
	 * Registers and leaves the digest computation to the javascript side.
	 */
	public void initRegister() {
		register(false);
	}
	
	/**
	 * Registers to the server.
	 */
	private void register(boolean javaAuthenticate) {
		doLog("register::Registering");
		m_javaAuthenticate = javaAuthenticate;
		// From here on, 401/407 to REGISTER start authorization; removeBinding() clears the flag.
		m_deregistraionFinished = true;
		m_registrationState = RegistrationState.Initial;
		String registrar = m_control.getRegistrar();
		// The Call-ID and CSeq base are created once and kept for every later REGISTER, refresh
		// and deregistration. Each REGISTER takes the next CSeq: base 100 gives 101, then 102 for
		// the authenticated retry.
		if (m_registerCallId == null) {
			m_registerCallId = m_sipProvider.getNewCallId();
			doLog("Created new register Call-ID: " + m_registerCallId.toString());
			m_registerCseq = MessageUtilities.generateCSeq();
			doLog("Created new sequence number: " + m_registerCseq);
		}
		String from = createContactURI();
		try {
			Request register = m_messageUtils.createRegister(registrar, 
					m_control.getUsername(), m_control.getUsername(),
					m_registerCseq += 1,
					m_registerCallId, 
					m_control.getHost(), "UDP", m_control.getRegistrationPeriod());
			
    		ContactHeader contactHeader = m_messageUtils.createContactHeader(from, "UDP");
    		register.setHeader(contactHeader);
    		doLog(register.toString());
    		m_registerTransaction = m_sipProvider.getNewClientTransaction(register);
    		m_registerTransaction.sendRequest();
    		doLog("Register sent");
    		m_control.processEvent(new InfoEvent("Registering..."));
		} catch (Exception e) {
			doLog("Error creating REGISTER message", e);
			m_control.processException(e, ErrorCode.Register);
		}
	}

	/**
	 * Finished authentication process after javascript has done auth. job.
	 * 
	 * @param response Digest value
	 */
	public void finishRegister(String response) {
		doLog("Finishing the registration process");
		try {
			m_webmailAuthorizationHeader.setResponse(response);
			m_register.addHeader(m_webmailAuthorizationHeader);
			doLog(m_register.toString());
    		ClientTransaction ct = m_sipProvider.getNewClientTransaction(m_register);
    		ct.sendRequest();
    		doLog("Register request sent");
		} catch (Exception e) {
			doLog("Error while creating register request", e);
			m_control.processException(e, ErrorCode.Register);
		}
	}
	
	/**
	 * Removes the binding with remote host - "deregistration" so to speak. Basically it
	 * sents the register request with 0 expires value
	 */
	public void removeBinding() {
		doLog ("Deregister from server");
		m_deregistraionFinished = false;
		String registrar = m_control.getRegistrar();
		String from = createContactURI();
		try {
			// Reuses the registration Call-ID with the next CSeq, so the registrar orders it after
			// the last REGISTER.
			Request register = m_messageUtils.createRegister(registrar, 
					m_control.getUsername(), m_control.getUsername(),
					m_registerCseq += 1,
					m_registerCallId, 
					m_control.getHost(), "UDP", 0);
			ContactHeader contactHeader = m_messageUtils.createContactHeader (from, "UDP");
			register.setHeader(contactHeader);
    		doLog(register.toString());
    		m_registerTransaction = m_sipProvider.getNewClientTransaction(register);
    		m_registerTransaction.sendRequest();
    		doLog("Register sent");
		} catch (Exception e) {
			doLog("Error creating REGISTER message", e);
			m_control.processException(e, ErrorCode.Register);
		}
		
		// create dedicated thread for deregistration
		m_executorService = Executors.newSingleThreadExecutor();
		m_deregistrationTask = new DeregistrationTask();
		Future<Object> future = m_executorService.submit(m_deregistrationTask);
		// the executor runs this task alone; its thread ends with it
		m_executorService.shutdown();
		try {
			future.get(5, TimeUnit.SECONDS);
		} catch (TimeoutException ex) {
			m_deregistrationTask.setDeregistraionFinished(true);
		} catch (InterruptedException e) {
			m_deregistrationTask.setDeregistraionFinished(true);
		} catch (ExecutionException e) {
			doLog("Could not execute the deregistration task", e);
		} finally {
			future.cancel(true);
		}
	}

	/**
	 * Performs second phase of authentication process - adds the externally computed
	 * digest to the stored request and sends the request again.
	 * @param response digest for request
	 */
	public void finishAuthentication(String response) {
		doLog("Finishing authentication");
		try {
			m_authorizationHeader.setResponse(response);
			m_authorizationRequest.addHeader(m_authorizationHeader);
			ClientTransaction clientTransaction = m_sipProvider.getNewClientTransaction(m_authorizationRequest);
			// As in authenticate(), a retried INVITE takes over m_dialog and
			// m_sentInviteTransaction before it is sent.
			if (m_authorizationRequest.getMethod().equals("INVITE")) {
				m_dialog = clientTransaction.getDialog();
				m_sentInviteTransaction = clientTransaction;
			}
			clientTransaction.sendRequest();
    		doLog("Authorization request sent");
		} catch (Exception e) {
			doLog("Error while creating authorized request", e);
			m_control.processException(e, ErrorCode.Auth);
		}
	}

	/**
	 * Returns a string representation of the specified key.
	 * @param key
	 * @return value of the key
	 */
	private String keyValue(String key) {
		String keyValue = key;
		// Key names for the dtmf-relay body: '*' is sent as 10 and '#' as 11. Digits and any other
		// key pass unchanged, so "5" stays "5" and "#" becomes "11".
		if(key.equalsIgnoreCase("#")) {
			keyValue = "11";
		} else if (key.equalsIgnoreCase("*")) {
			keyValue = "10";
		}
		return keyValue;
	}
	
	/**
	 * Sends DTMF using SIP INFO message.
	 * @param key
	 */
	public void sendSipInfoDtmf(String key) {
		try {
			// Needs an active dialog. Without one the call fails and is reported as a DTMF error.
			Request info = m_dialog.createRequest("INFO");
			ContentTypeHeader contentTypeHeader = m_messageUtils.getHeaderFactory().createContentTypeHeader("application", "dtmf-relay");
			String body = String.format("Signal=%s\r\nDuration=250\r\n", keyValue(key));
			info.setContent(body.getBytes(), contentTypeHeader);
			doLog(info.toString());
    		ClientTransaction ct = m_sipProvider.getNewClientTransaction(info);
    		m_dialog.sendRequest(ct);
			doLog("SIP INFO sent");
		} catch (Exception e) {
			doLog("Error while creating the SIP INFO message", e);
			m_control.processException(e, ErrorCode.Dtmf);
		}
	}
	
	/**
	 * Cleans up all his mess.
	 */
	public void cleanUp() {
		try {
			// The deregistration executor is interrupted first, and the listening point is removed
			// before the stack is stopped.
			if (m_executorService != null) {
				m_executorService.shutdownNow();
			}
			if (m_sipStack != null) {
				m_sipStack.deleteListeningPoint(m_udp);
				m_sipStack.stop();
			}
		} catch (Exception e) {
			doLog(String.format("Unable to cleanup sip manager, excp: %s",
					e.toString()), e);
		}
	}
	
	/**
	 * Process received request.
	 * This method creates appropriate response depending on request's method
	 * and eventualy sends the response.
	 */
    @Override
    public void processRequest(RequestEvent evt) {
    	Request request = evt.getRequest();
        String method = request.getMethod();
        ServerTransaction st = evt.getServerTransaction();
        if (method.equals("INVITE")) {
        	processInvite(evt, st);
        } else if (method.equals("ACK")) {
			processAck(evt, st);
		} else if (method.equals("BYE")) {
			processBye(evt, st);
		} else if (method.equals("CANCEL")) {
			processCancel(evt, st);
		} else if (method.equals("SUBSCRIBE")) {
			processSubscribe(evt, st);
		} else if (method.equals("NOTIFY")) {
			processNotify(evt, st);
		} else if (method.equals("OPTIONS")) {
			processOptions(evt, st);
		} else if (method.equals("REFER")) {
			processRefer(evt, st);
		} else if (method.equals("MESSAGE")) {
			processMessage(evt, st);
		}

    }

	/**
	 * Processes response to requests.
	 * Fist parses the response and then calls appropriate method depending of
	 * status code and method that was sent.
	 */
	@Override
	public void processResponse(ResponseEvent evt) {
		Response response = evt.getResponse();
		ClientTransaction ct = evt.getClientTransaction();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		int status = response.getStatusCode();
		doLog("Response received");
		doLog(response.toString());
		
		// Codes outside 100-499, including 6xx, all go to processResponse500().
		if(status >= 100 && status < 200){
			processResponse100(status, evt, response, ct, cseq);
		}
		else if(status >= 200 && status < 300){
			processResponse200(status, evt, response, ct, cseq);
		}
		else if ((status >= 300 && status < 400)){
			processResponse300(status, evt, response, ct, cseq);
		}
		else if (status >= 400 && status < 500){
			processResponse400(status, evt, response, ct, cseq);
		}
		else {
			processResponse500(status, evt, response, ct, cseq);
		}
	}

	/**
	 * Processes all 100 level responses.
	 */
	private void processResponse100(int status, ResponseEvent evt, Response response, ClientTransaction ct, CSeqHeader cseq){
			if(status == Response.RINGING){
				m_control.processEvent(new InfoEvent("Ringing"));
			}
			else if(status == Response.SESSION_PROGRESS){
				processSessionProgress(evt);
			}
	}
	
	/**
	 * Processes all 200 level responses.
	 */
	private void processResponse200(int status, ResponseEvent evt, Response response, 
			ClientTransaction ct, CSeqHeader cseq) {
		String method = cseq.getMethod();
		if (method.equals("INVITE")) {
			m_authenticationState = AuthenticationState.Authorized;
			processInviteOK(evt);
		} else if (method.equals("BYE")) {
			doLog("Successfull response to a BYE request");
		} else if (method.equals("REGISTER")) {
			m_registrationState = RegistrationState.Registered;
			processRegisterOK(evt);
		} else if (method.equals("SUBSCRIBE")) {
			doLog("Succesfull response to subscribe message");
			// Both 200 and 202 accept a subscription; any other 2xx is only logged.
			if (status == Response.ACCEPTED || status == Response.OK) {
				processSubscribeOK(evt);
			}
	    }else if(method.equals("NOTIFY")){
	    	doLog("Successful response to NOTIFY request");
	    }
	}

	/**
	 * Processes all 300 level response messages. Since these messages are not used in the Web
	 * Phone application, this method is just a placeholder.
	 * @param status code of response
	 * @param evt response event
	 * @param response SIP response
	 * @param ct client transaction
	 * @param cseq request's sequence number
	 */
	private void processResponse300(int status, ResponseEvent evt, Response response,
			ClientTransaction ct, CSeqHeader cseq){
	}
	
	/**
	 * Performs the registration process using SIP authorization.
	 * 
	 * @param response containing unauthorized response from server
	 * @param ct client transaction
	 */
	private void performRegistrationAuthorizationProcess(Response response, 
			ClientTransaction ct) {
		// Registration is challenged once. The first 401/407 triggers an authenticated REGISTER;
		// any further one marks the registration failed without retrying.
		if (m_registrationState == RegistrationState.Initial) {
			m_registrationState = RegistrationState.AuthorizationRequested;
			m_control.setRegistrationStatus(SessionRegistrationState.REGISTRATION_IN_PROGRESS);
			registerAuthenticate(response, ct.getRequest().getRequestURI());
		} else {
			m_control.setRegistrationStatus(SessionRegistrationState.REGISTRATION_FAILED);
			m_registrationState = RegistrationState.Unauthorized;
			doLog("Registration unauthorized");
		}
	}
	
	/**
	 * Processes all 400 level response messages.
	 * @param status code of response
	 * @param evt response event
	 * @param response SIP response
	 * @param ct client transaction
	 * @param cseq request's sequence number
	 */
	private void processResponse400(int status, ResponseEvent evt, Response response,
			ClientTransaction ct, CSeqHeader cseq) {
		doLog("Client error");
		if (status == Response.UNAUTHORIZED) {
			doLog("401 unauthorized");
			if (cseq.getMethod().equals("REGISTER")) {
				doLog("Register");
				// While a deregistration is pending (the flag cleared by removeBinding()), a 401 to
				// REGISTER marks the deregistration task finished instead of starting authorization.
				if (m_deregistraionFinished == false) {
					m_deregistrationTask.setDeregistraionFinished(true);
				} else {
					performRegistrationAuthorizationProcess(response, ct);
				}
			} else {
				// Only the first challenge of a session is answered with credentials. A second one
				// (state AuthorizationRequested) or one after a 200 to INVITE (state Authorized)
				// sets Unauthorized and nothing is re-sent, so wrong credentials cannot loop.
				if (m_authenticationState == AuthenticationState.Initial) {
		    		m_authenticationState = AuthenticationState.AuthorizationRequested;
					doLog("Authentication");
					Request clientRequest = evt.getClientTransaction().getRequest();
					byte [] content = clientRequest.getRawContent();
					ContentTypeHeader contentTypeHeader = (ContentTypeHeader) clientRequest.getHeader(ContentTypeHeader.NAME);
					ContentLengthHeader contentLengthHeader = (ContentLengthHeader) clientRequest.getHeader(ContentLengthHeader.NAME);
					// The parties come from the request's From and To, as a MESSAGE or keep-alive
					// NOTIFY has no dialog.
					wwwAuthenticate(response, ((FromHeader) clientRequest.getHeader(FromHeader.NAME)).getAddress(),
							((ToHeader) clientRequest.getHeader(ToHeader.NAME)).getAddress(), 
							clientRequest.getRequestURI(), contentTypeHeader, contentLengthHeader, content);
				} else {
		    		m_authenticationState = AuthenticationState.Unauthorized;
		    		doLog("Auth unauthorized");
		    	}
			}
		} else if (status == Response.NOT_FOUND) {
			doLog ("404 not found");
			// 404 reports the To address as offline, which covers a SUBSCRIBE or call to an
			// unknown user.
			Address address = ((ToHeader) response.getHeader (ToHeader.NAME)).getAddress();
			String sender = MessageUtilities.extractAddress(address);
			m_control.processEvent(new NotificationEvent(sender, "offline", this)); 
		} else if(status == Response.PROXY_AUTHENTICATION_REQUIRED){
			doLog("407 proxy authentication required");
			
			if (cseq.getMethod().equals("REGISTER")) {
				// Same routing as for 401: a pending deregistration is finished, otherwise the
				// registration challenge is answered once.
				if (m_deregistraionFinished == false) {
					m_deregistrationTask.setDeregistraionFinished(true);
				} else {
					performRegistrationAuthorizationProcess(response, ct);
				}
			} else {
				if (m_authenticationState == AuthenticationState.Initial) {
		    		m_authenticationState = AuthenticationState.AuthorizationRequested;
					byte [] content = evt.getClientTransaction().getRequest().getRawContent();
					ContentTypeHeader cth = (ContentTypeHeader) evt.getClientTransaction().getRequest().getHeader(ContentTypeHeader.NAME);
					ContentLengthHeader ctl = (ContentLengthHeader) evt.getClientTransaction().getRequest().getHeader(ContentLengthHeader.NAME);
					// from the request's From and To, as for 401: a request out of dialog has none
					proxyAuthenticate(response, ((FromHeader) evt.getClientTransaction().getRequest().getHeader(FromHeader.NAME)).getAddress(),
							((ToHeader) evt.getClientTransaction().getRequest().getHeader(ToHeader.NAME)).getAddress(), evt.getClientTransaction().getRequest().getRequestURI(),
							cth, ctl, content);
		    	} else {
		    		m_authenticationState = AuthenticationState.Unauthorized;
		    		doLog("Auth unauthorized");
		    	}
			}
		} else if (status == Response.UNSUPPORTED_MEDIA_TYPE) {
			doLog ("415 Unsupported Media Type because of media formats");
			// A media rejection drops the dialog and ends the call with reason "format"; 488 below
			// does the same.
			m_dialog = null;
			m_control.processEvent(new CallFinishedEvent("format", this));
		} else if (status == Response.TEMPORARILY_UNAVAILABLE || status == Response.BUSY_HERE) {
			processCallDeclined(response);
		} else if (status == Response.NOT_ACCEPTABLE_HERE) {
			doLog ("488 Not Acceptable Here because of media formats");
			m_dialog = null;
			m_control.processEvent(new CallFinishedEvent("format", this));
		} else if (status == Response.REQUEST_TERMINATED) {
			// Follows a CANCEL. closeSession() has already ended the call, so this is only logged.
			doLog ("Invite transaction has been terminated");
		} else if (cseq.getMethod().equals("REGISTER")) {
			RegistrationEvent ev = new RegistrationEvent(
					String.format("Registration failed: %d %s", status, response.getReasonPhrase()),
					m_control.getRegistrar(),
					"failed");
			m_control.processEvent(ev);
		}
	}

	/**
	 * Processes all 500 level response messages.	
	 * @param status code of response
	 * @param evt response event
	 * @param response SIP response
	 * @param ct client transaction
	 * @param cseq request's sequence number
	 */
	private void processResponse500(int status, ResponseEvent evt, Response response,
			ClientTransaction ct, CSeqHeader cseq){
			m_control.processEvent(new InfoEvent("Error"));
	}
	
	/**
	 * Processes events denoting that SIP dialog was terminated.
	 */
	@Override
	public void processDialogTerminated(DialogTerminatedEvent evt) {
		doLog("Dialog terminated.");
	}

	/**
	 * Processes events called when IO exception occurred on given connection.
	 */
	@Override
	public void processIOException(IOExceptionEvent evt) {
		doLog("IOEXception");
		doLog(evt.toString());
	}

	/**
	 * Processes events when the client transaction times out. Calling in this
	 * method is appropriate Controller method that should hadle the timeout. 
	 */
	@Override
	public void processTimeout(TimeoutEvent evt) {
		doLog("process timeout");
		// Our response to an INVITE or BYE timed out, and the call is treated as ended.
		if (evt.isServerTransaction()) {
			doLog("server transaction");
			doLog(evt.toString());
			String method = evt.getServerTransaction().getRequest().getMethod();
			if (method.equals("INVITE")) {
				doLog("200 OK after INVITE timed out");
				m_dialog = null;
				m_control.processEvent(new CallFinishedEvent("timeout", this));
			} else if (method.equals("BYE")) {
				doLog("200 OK after BYE timed out");
				m_dialog = null;
				m_control.processEvent(new CallFinishedEvent("timeout", this));
			}
		} else {
			Request request = evt.getClientTransaction().getRequest();
			Address address = ((ToHeader) request.getHeader (ToHeader.NAME)).getAddress();
			String toAddress = MessageUtilities.extractAddress(address);
		    // Timeouts are matched by transaction identity: the last REGISTER, the current INVITE,
		    // any SUBSCRIBE (its target shown offline), and anything else reported generically.
		    if (evt.getClientTransaction().equals(m_registerTransaction)) {
		    	doLog("register timeout");
		    	// A REGISTER timeout also marks the deregistration task finished.
		    	m_deregistrationTask.setDeregistraionFinished(true);
		    	RegistrationEvent ev = new RegistrationEvent(
						"Registration on server failed.",
						m_control.getRegistrar(),
						"timeout");
		    	m_control.processEvent(ev);
		    } else if (evt.getClientTransaction().equals(m_sentInviteTransaction)) {
		    	doLog("Invite request timeout");
		    	m_dialog = null;
		    	m_control.processEvent(new OperationTimeoutEvent("Invite timeout", "INVITE", this));
		    } else if (request.getMethod().equalsIgnoreCase("subscribe")) {
		    	m_control.processEvent(new NotificationEvent(toAddress, "offline", this));
		    } else {
		    	m_control.processEvent(new InfoEvent("Request timeout"));
				doLog("Request timeout");
		    }
		}
	}

	/**
	 * Process SIP transaction termination events.
	 */
	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent evt) {
		doLog ("Transaction terminated");
		
	}
	
	/**
	 * Pass the SDP body of the incoming request to the ResponseSender instance and sends
	 * the response message
	 * @param evt AcceptCallEvent with sdp body of response
	 */
	public void processEvent(CallAcceptedEvent evt) {
		// Requires a received INVITE, since m_responseSender is created in processInvite().
		m_responseSender.setContent(evt.getSdpInfo().getBytes());
		m_responseSender.sendSuccesResponse();
	}

	/**
	 * Sends response to the request - decline, not acceptable here
	 * @param evt
	 */
	public void processEvent(CallDeclinedEvent evt) {
		// Only a decline with reason "media" is answered here, with 488. Other reasons send
		// nothing.
		if (evt.getInfoMessage().equalsIgnoreCase("media")) {
			m_responseSender.sendNotAcceptableHere();
		}
	}
	
	public void processEvent(UserBusyEvent evt) {
		// After the 486, the controller gets its own busy event with the local user as address.
		m_responseSender.sendBusyHereResponse();
		UserBusyEvent userBusyEvent = new UserBusyEvent("User is busy", this);
		userBusyEvent.setAddress(m_control.getUsername());
		m_control.processEvent(userBusyEvent);
	}
	
	/**
	 * Processes 2OO OK response for INVITE request - initializes call and
	 * notifies controller. 
	 * Method sends ACK.
	 */
	private void processInviteOK(ResponseEvent evt) {
		Response response = evt.getResponse();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		m_dialog = evt.getDialog();

		Header participantHeader = response.getHeader("X-GarvoVia-Participant");
		doLog(String.format("Participant header %s", participantHeader == null ? "is NULL" : participantHeader.toString()));
		// The participant id becomes "" rather than null when the 200 has no X-GarvoVia-Participant
		// header.
		m_participantId = "";
		if (participantHeader != null) {
			XGarvoViaParticipant participant = new XGarvoViaParticipant(participantHeader.toString());
			m_participantId = participant.getId();
		}

		try{
			m_toHeader = response.getHeader(ToHeader.NAME);
			m_fromHeader = response.getHeader(FromHeader.NAME);
			m_lastTag = ((ToHeader)response.getHeader(ToHeader.NAME)).getTag();
		} catch (Exception e) {
			doLog(String.format("Unable to get proper headers: %s", e.getMessage()));
		}
	
		// When a 183 with SDP has already reported the call as established, the 200 does not
		// report it again. The ACK is sent either way.
		if(!m_sessionProgressReceived){
			Address address = ((ToHeader) response.getHeader (ToHeader.NAME)).getAddress();
			String fromString = MessageUtilities.extractAddress(address);
			if (address.getDisplayName() != null) {
	            fromString = address.getDisplayName() + " <" + fromString + ">"; 
	        }
	        callIsEstablished(fromString, response.getRawContent());
		}
		try {
			// The ACK for a 2xx carries the INVITE's CSeq number, taken from the 200.
			Request ackRequest = m_dialog.createAck (cseq.getSeqNumber());
			
			// Add UA header
			UserAgentHeader uaHeader = m_messageUtils.createUserAgentHeader(m_messageUtils.getUserAgentHeaderString());
			ackRequest.addHeader(uaHeader);

			// Add contact to ack
			String from = createContactURI();
			ContactHeader contactHeader = m_messageUtils.createContactHeader(from, "UDP");
			ackRequest.setHeader (contactHeader);
			
			doLog ("tag from 200 OK is: " + m_lastTag);
			// The dialog's remote tag is forced to the To tag of this 200, so the ACK and later
			// in-dialog requests address the side that answered.
			if(m_dialog instanceof SIPDialog) {
				SIPDialog sipDialog = (SIPDialog)m_dialog;
				// setRemoteTag is protected in the served JAIN-SIP.
				java.lang.reflect.Method setRemoteTag = SIPDialog.class.getDeclaredMethod("setRemoteTag", String.class);
				setRemoteTag.setAccessible(true);
				setRemoteTag.invoke(sipDialog, m_lastTag);
				doLog ("tag inside the dialog has been set to " + m_lastTag);
			}
			ackRequest.setHeader(m_toHeader);
			ackRequest.setHeader(m_fromHeader);
    		
    		if (m_authenticationType == AuthenticationType.Proxy) {
    			ackRequest.setHeader (m_authorizationHeader);
    		}
    		ViaHeader via = (ViaHeader) ackRequest.getHeader("Via");
    		via.setHost(m_control.getHost());
			doLog (ackRequest.toString());
			m_dialog.sendAck(ackRequest);
			doLog("ACK sent");
		} catch (Exception e) {
			doLog("Error sending ACK", e);
			m_control.processException(e, ErrorCode.Invite);
		}
	
		// A non-null refer dialog means this INVITE was placed because of a REFER. The referrer
		// gets a final NOTIFY with 200 OK, and the original dialog is ended with BYE.
		if(m_referDialog != null) {
			sendNotify("terminated", "SIP/2.0 200 OK");
			doLog("sending BYE to initial INVITE");
			try {
				Request bye = m_referDialog.createRequest("BYE");
				MaxForwardsHeader mf = m_messageUtils.getHeaderFactory().createMaxForwardsHeader(70);
				bye.addHeader(mf);
				ViaHeader via = (ViaHeader) bye.getHeader("Via");
				via.setHost(m_control.getHost());
				// the To tag is the transferor's tag in the refer dialog, not the new call's m_lastTag
				((ToHeader)bye.getHeader("To")).setTag(m_referDialog.getRemoteTag());
				doLog(bye.toString());
				ClientTransaction ct = m_sipProvider.getNewClientTransaction(bye);
				m_referDialog.sendRequest(ct);
				doLog ("BYE request sent");
			} catch (Exception e) {
				doLog("Error sending BYE message", e);
				m_control.processException(e, ErrorCode.Invite);
			}
		}
	}

	/**
	 * Process 480 Temporarily Unavailable/486 Busy Here call declined events.
	 * @param response Response of SIP request.
	 */
	private void processCallDeclined(Response response)
	{
		Address addr = ((ToHeader) response.getHeader (ToHeader.NAME)).getAddress();
		String fromString = MessageUtilities.extractAddress(addr);
		UserBusyEvent userBusyEvent = new UserBusyEvent("User is busy", this);
		userBusyEvent.setAddress(fromString);
		m_control.processEvent(userBusyEvent);

		m_dialog = null;

		// For a transfer, the referrer learns the failure as a status line such as "SIP/2.0 486
		// Busy Here". The original dialog becomes current again so the first call can go on, and
		// the transfer is over, so a later BYE on that dialog ends the call.
		if(m_referDialog != null)
		{
			String body = String.format("%s %s %s", 
					response.getSIPVersion(),
					response.getStatusCode(),
					response.getReasonPhrase());
			sendNotify("terminated", body);
			m_dialog = m_referDialog;
			m_referDialog = null;
		}
	}
	
	/**
	 * Notifies the controller that the call was established.
	 * @param from SIP address (for display)
	 * @param sdp SDP body received from the remote side
	 */
	private void callIsEstablished(String from, byte[] sdp) {
		// Media address, ports and formats are left null or 0. The receiver gets the raw SDP as
		// text.
		String mediaFromIp = null;
		int audioFromPort = 0;
		String audioFormat = null;
		int videoFromPort = 0;
		String videoFormat = null;
		CallEstablishedEvent callEvent = new CallEstablishedEvent(from, mediaFromIp, audioFromPort, 
				audioFormat, videoFromPort, videoFormat, new String(sdp), this);
		callEvent.setInitializedBy(m_control.getUsername());
		m_control.processEvent(callEvent);
	}

	/**
	 * Process 183 session progress response event.
	 * Builds a call established event for the application when the response has a body.
	 * @param evt Event object containing the response message
	 */
	private void processSessionProgress(ResponseEvent evt){
		Response response = evt.getResponse();
		Address addr = ((ToHeader) response.getHeader (ToHeader.NAME)).getAddress();
		String fromString = MessageUtilities.extractAddress(addr);
	    // Only a 183 with a body counts. It reports the call as established and keeps the 200 from
	    // doing so again.
	    if(response.getRawContent() != null){
	    	m_sessionProgressReceived = true;
	        callIsEstablished(fromString, response.getRawContent());
	    }
	}
	
	/**
	 * Process successful response to REGISTER request - notifies controller whether the
	 * user was registered or logged out
	 * @param evt 200 OK response to REGISTER
	 */
	private void processRegisterOK(ResponseEvent evt)
	{
		doLog("Successful response to REGISTER request");
		Response response = evt.getResponse();
		// Expiry is read from Expires, else from the Contact. 0 means the binding was removed,
		// which also marks the deregistration task finished.
		ExpiresHeader expHeader = (ExpiresHeader)response.getHeader(ExpiresHeader.NAME);
		int expires=0;
		if (expHeader != null) {
			expires = expHeader.getExpires();
		} else {
			ContactHeader contactHeader = (ContactHeader)response.getHeader(ContactHeader.NAME);
			if (contactHeader != null) {
				expires = contactHeader.getExpires();
			}
		}
		RegistrationEvent registrationEvent;
		if (expires == 0) {
			registrationEvent = new RegistrationEvent(
					"You have been successfully logged out",
					m_control.getRegistrar(),
					"offline");
			m_deregistrationTask.setDeregistraionFinished(true);
		} else {
			registrationEvent = new RegistrationEvent(
					"You have been successfully registered",
					m_control.getRegistrar(),
					"online");
			registrationEvent.setExpires(expires);
		}
		m_control.processEvent(registrationEvent);
	}
	
	/**
	 * Process success response to SUBSCRIBE message - when message was accepted - creates a new Notifier object for 
	 * the target and stores it in the notifiers list
	 * 
	 * @param evt Response message accepting the SUBSCRIBE request
	 */
	private void processSubscribeOK(ResponseEvent evt){
		doLog("Succesfull response to subscribe message");
		Response response = evt.getResponse();
		doLog ("subscription has been accepted");
		Address address = ((ToHeader) response.getHeader (ToHeader.NAME)).getAddress();
		String sender = MessageUtilities.extractAddress(address);
		ExpiresHeader expHeader = (ExpiresHeader)response.getHeader(ExpiresHeader.NAME);
		int expires = expHeader.getExpires();
		// The refresh time is 70% of the granted expiry, passed to Notifier in milliseconds.
		// Expires 3600 gives 2520 s, passed as 2520000. Expires 0 creates no notifier.
		int time = (int) (0.7 * expires);
		if(expires != 0){
			Notifier notifier = new Notifier(sender, time*1000);
			notifier.setDialog(evt.getDialog());
			doLog("created new notifier " + notifier.toString());
			m_presentityManager.addNotifier(notifier);
		}
	}
	
	/**
	 * Method is used when an INVITE request was received in order to
	 * decide in what type of request, if request was received within
	 * an existing dialog, it is treated as "reinvite", if the request
	 * carries a valid Replaces header, it is treated as a Replaces invite. 
	 * 
	 * @param evt RequestEvent containing the received request
	 * @param st ServerTransaction created automatically by the JAIN SIP stack
	 */
	private void processInvite(RequestEvent evt , ServerTransaction st) {
		doLog("Received an invite");
		String flag = "invite"; // the default flag that specifies a regular invite call setup
		Request request = evt.getRequest();
		doLog ("received invite transaction is " + evt.getServerTransaction());
		doLog (request.toString());
    	
		// Each INVITE replaces the response sender, so a later accept, decline or busy from the
		// application always answers the most recent INVITE. A new call that the application
		// refuses at once as busy gives the call that runs or rings its sender and dialog back.
		ResponseSender previousSender = m_responseSender;
		Dialog previousDialog = m_dialog;
		m_responseSender = new ResponseSender (request, st);
		Dialog newDialog = evt.getDialog();
		doLog("old dialog " + m_dialog);
		doLog("new dialog " + newDialog);
		doLog("new dialog state is " + (newDialog != null ? newDialog.getState() : "null"));

		if (m_dialog != null) {
			String newCallID = ((CallIdHeader)request.getHeader(CallIdHeader.NAME)).getCallId();
			String oldCallID = getCallId();
			String oldTag = m_dialog.getRemoteTag();
			String newTag = ((FromHeader)request.getHeader(FromHeader.NAME)).getTag();
			// if invite came within an existing dialog, than we have to deal with a reinvite
			if (newCallID.equals(oldCallID) && newTag.equals(oldTag)) {
				doLog("this is a re-INVITE");
				flag = "reinvite";
			}
			// check if Replaces header exists
			Replaces repl = (Replaces) request.getHeader("Replaces");
			// if Replaces exists
			if(repl != null){
				String callId = repl.getCallId();
				String toTag  = repl.getToTag();
				String fromTag = repl.getFromTag();
				// check if tags and callId match with the existing dialog's tag and callId
				if(!fromTag.equals(m_dialog.getRemoteTag()) || !toTag.equals(m_dialog.getLocalTag()) || !callId.equals(oldCallID)){
					// if anyone of the conditions is not satisfied - send 481 response back
					m_responseSender.sendTransactionDoesNotExistResponse();
					return;
				}
				doLog("received correct Replaces");
				flag = "replaces";
				if(m_sentInviteTransaction == null){
					// there is no sent INVITE transaction to be replaced
					m_responseSender.sendTransactionDoesNotExistResponse();
					return;
				}
				// it is assumed that we always perform the attended transfer, i.e. we have the old
				// dialog (original call) in early state
				sendCancel();
			}
		}
		// update the dialog
		m_dialog = evt.getDialog();
		doLog("flag is " + flag);
		doLog("dialog updated");
		// Only a fresh call gets 180 Ringing. A re-INVITE or Replaces INVITE goes straight to the
		// application, which answers through m_responseSender.
		if(flag == "invite"){
			// send provisional response
			m_responseSender.sendProvisionalResponse();
		}
		
		// get From address and send the incoming call event
		Address address = ((FromHeader) request.getHeader (FromHeader.NAME)).getAddress();
		String fromString = MessageUtilities.extractAddress(address);
        if (address.getDisplayName() != null) {
            fromString = address.getDisplayName() + " <" + fromString + ">";
        }
        byte[] receivedSdp = request.getRawContent();
		String mediaFromIp = null;
		int audioFromPort = 0;
		String audioFormat = null;
		int videoFromPort = 0;
		String videoFormat = null;
		// an INVITE without a body (a late offer or a session refresh) gives a null SDP
		IncomingCallEvent callEvent = new IncomingCallEvent(fromString, mediaFromIp, audioFromPort, 
				audioFormat, videoFromPort, videoFormat, receivedSdp != null ? new String(receivedSdp) : null, flag, this);
		m_control.processEvent(callEvent);
		if (previousDialog != null && m_responseSender.m_response != null && m_responseSender.m_response.getStatusCode() == Response.BUSY_HERE) {
			m_responseSender = previousSender;
			m_dialog = previousDialog;
		}
	}

	/**
	 * Creates different types of responses for INVITE requests
	 */
	class ResponseSender {
		private Request m_request;
		private ServerTransaction m_serverTransaction;
		private byte[] m_content;
		private ContactHeader m_contactHeader;
		private UserAgentHeader m_uaHeader;
		private Response m_response;
		private String m_tag;
		
		/**
		 * Constructs a new instance of ResponseSender. Creates a new ServerTransaction if server transaction
		 * is null.
		 * @param request
		 * @param serverTransaction
		 */
		ResponseSender(Request request, ServerTransaction serverTransaction) {
			// Contact and User-Agent headers are built once per INVITE and reused by every
			// response. A missing server transaction is created here.
			this.m_request = request;
			
			String from = createContactURI();
        	try {
				m_contactHeader = m_messageUtils.createContactHeader(from, "UDP");
				m_uaHeader = m_messageUtils.createUserAgentHeader(m_messageUtils.getUserAgentHeaderString());
			} catch (ParseException e) {
				doLog("Error creating contact header", e);
				m_control.processException(e, ErrorCode.Response);
			}
			
			// Use the existing server transaction if there is one, otherwise create a new one.
			if(serverTransaction == null){
				doLog("Server transaction is null, creating new server transaction");
				try {
					serverTransaction = m_sipProvider.getNewServerTransaction(m_request);
				} catch (Exception e) {
					doLog("Error creating server transaction", e);
					m_control.processException(e, ErrorCode.Response);
				}
			}
			this.m_serverTransaction = serverTransaction;
			
			// A To tag already on the request means an INVITE inside an existing dialog. Keeping
			// it makes every response reuse that dialog's local tag instead of minting a new one.
			ToHeader to = (ToHeader)request.getHeader("To");
			String tag = to.getTag();
			if (tag != null) {
				m_tag = tag;
			}

		}
		
		/**
		 * Stores the SDP body to be inserted in the body of the success response.
		 * @param content an array of bytes to be stored in m_content.
		 */
		private void setContent(byte[] content) {
			this.m_content = content;
		}
		
		/**
		 * Sends a provisional response 180 Ringing with a newly generated To tag. The rest of
		 * the headers are initialized within the method itself, including an Allow header.
		 */
		void sendProvisionalResponse() {
			try {
				m_response = m_messageUtils.getMessageFactory().createResponse(Response.RINGING, m_request);
				m_tag = MessageUtilities.createTag();
				ToHeader toHeader = (ToHeader) m_response.getHeader("To");
				toHeader.setTag(m_tag);
				m_response.addHeader(m_contactHeader);
				m_response.addHeader(m_uaHeader);
	            AllowHeader allowHeader = m_messageUtils.getHeaderFactory().
	            	createAllowHeader("ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER");
	            m_response.addHeader (allowHeader);
	    		m_serverTransaction.sendResponse(m_response);
	    		doLog("180 Ringing sent");
	    		m_dialog = m_serverTransaction.getDialog();
			} catch (Exception e) {
				doLog("Error creating response 180", e);
				m_control.processException(e, ErrorCode.Response);
			}
		}
		
		/**
		 * Sends a 200 OK response with the SDP body for the received request. A To tag is
		 * generated when none is set yet. An Allow header is added to the response.
		 */
		void sendSuccesResponse(){
			try {
				m_response = m_messageUtils.getMessageFactory().createResponse(Response.OK, m_request);
				doLog("response created");
				// The 200 must carry the same To tag as the 180 sent for this INVITE, or the
				// caller would see it as a different dialog. A tag is made here only when neither
				// the request nor an earlier 180 supplied one.
				if (m_tag == null) {
					m_tag = MessageUtilities.createTag();
					ToHeader toHeader = (ToHeader) m_response.getHeader("To");
					toHeader.setTag(m_tag);
					doLog("tag set");
				}
				m_response.addHeader(m_contactHeader);
				m_response.addHeader(m_uaHeader);

				ContentTypeHeader contentTypeHeader = m_messageUtils.getHeaderFactory().createContentTypeHeader("application", "sdp");
	    		m_response.setContent(m_content, contentTypeHeader);
	            
	    		AllowHeader allowHeader = m_messageUtils.getHeaderFactory().
	            	createAllowHeader("ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER");
	    		m_response.addHeader (allowHeader);
	            
	    		m_serverTransaction.sendResponse(m_response);
	    		doLog("Response 200 OK was sent.");
	    		m_dialog = m_serverTransaction.getDialog();
	    		doLog("Dialog updated");
			} catch (Exception e) {
				doLog("error creating 200 OK", e);
				m_control.processException(e, ErrorCode.Response);
			}
		}
		
		/**
		 * Sends a 603 Decline response for the received request.
		 */
		void sendDeclineResponse(){
			try {
				m_response = m_messageUtils.getMessageFactory().createResponse(Response.DECLINE, m_request);
				m_response.addHeader(m_contactHeader);
				m_response.addHeader(m_uaHeader);
				m_serverTransaction.sendResponse(m_response);
				doLog("603 Decline was sent");
				m_dialog = m_serverTransaction.getDialog();
			} catch (Exception e) {
				doLog("error creating 603 Decline", e);
				m_control.processException(e, ErrorCode.Response);
			}
		}

		/**
		 * Sends a 486 Busy Here response stating that the user is currently busy. An Allow
		 * header is added to the response.
		 */
		void sendBusyHereResponse(){
			try {
				m_response = m_messageUtils.getMessageFactory().createResponse(Response.BUSY_HERE, m_request);
				m_response.addHeader(m_contactHeader);
				m_response.addHeader(m_uaHeader);
	            AllowHeader allowHeader = m_messageUtils.getHeaderFactory().
	            	createAllowHeader("ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER");
	            m_response.addHeader (allowHeader);
				m_serverTransaction.sendResponse(m_response);
				doLog("486 Busy Here was sent");
				m_dialog = m_serverTransaction.getDialog();
			} catch (Exception e) {
				doLog("error creating 486 Busy Here", e);
				m_control.processException(e, ErrorCode.Response);
			}
		}

		/**
		 * Sends a 488 Not Acceptable Here response stating that there has been a problem
		 * with media and the request cannot continue.
		 */
		void sendNotAcceptableHere(){
			
			String from = createContactURI();
        	try {
				m_response = m_messageUtils.getMessageFactory().createResponse(Response.NOT_ACCEPTABLE_HERE, m_request);
				// The Contact header is rebuilt for the 488, replacing the one made in the
				// constructor.
				m_contactHeader = m_messageUtils.createContactHeader(from, "UDP");
				m_response.addHeader(m_contactHeader);
				m_response.addHeader(m_uaHeader);
				doLog("488 response created");
				m_serverTransaction.sendResponse(m_response);
				doLog("488 Not Acceptable Here was sent");
				m_dialog = m_serverTransaction.getDialog();
			} catch (Exception e) {
				doLog("error creating 488 Not Acceptable Here", e);
				m_control.processException(e, ErrorCode.Response);
			}
		}

		/**
		 * Sends a 487 response stating that the request was canceled. This response contains 
		 * an Allow header.
		 */
		void sendRequestTerminatedResponse(){
			try {
				m_response = m_messageUtils.getMessageFactory().createResponse(Response.REQUEST_TERMINATED, m_request);
				m_response.addHeader(m_contactHeader);
				AllowHeader allowHeader = m_messageUtils.getHeaderFactory().
					createAllowHeader("ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER");
				m_response.addHeader(allowHeader);
				m_response.addHeader(m_uaHeader);
				doLog(m_response.toString());
				m_serverTransaction.sendResponse(m_response);
				doLog("487 Request terminated response sent");
				m_dialog = m_serverTransaction.getDialog();
			} catch (Exception e) {
				doLog("error creating 486 Busy Here", e);
				m_control.processException(e, ErrorCode.Response);
			}
		}
		
		/**
		 * Creates and sends a 481 transaction does not exist response message. One situation when 
		 * this can be the case is when a Replaces header is received and the its
		 * To tag, from tag or callId do not match the To tag, from tag and callId
		 * of an existing dialog.
		 */
		void sendTransactionDoesNotExistResponse(){
			try {
				m_response = m_messageUtils.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, m_request);
				m_response.addHeader(m_contactHeader);
				AllowHeader allowHeader = m_messageUtils.getHeaderFactory().
					createAllowHeader("ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER");
				m_response.addHeader(allowHeader);
				m_response.addHeader(m_uaHeader);
				doLog(m_response.toString());
				m_serverTransaction.sendResponse(m_response);
				doLog("481 Request terminated response sent");
			} catch (Exception e) {
				doLog("error creating 486 Busy Here", e);
				m_control.processException(e, ErrorCode.Response);
			}
		}
	}
	
	/**
	 * Checks whether request belongs to session that is active.
	 * @param request incoming request.
	 * @return true if it should be received and processed
	 */
	private boolean isRequestInSession(Request request) {
		boolean inSession = false;
		Header callId = request.getHeader("Call-ID");
		String currentCallId;
		doLog(String.format("Request call id is %s and will be compared with %s", callId.toString(), currentCallId = getCallId()));
		// Header.toString() gives "Call-ID: value" plus a line break, and '.' stops at line
		// terminators. So "Call-ID: abc123@host\r\n" yields "abc123@host". Without an active
		// dialog the current id is null and no request is in session.
		Pattern pattern = Pattern.compile("Call-ID: (.+)");
		Matcher matcher = pattern.matcher(callId.toString());
		String callIdOfRequest = "Unknown";
		if (matcher.find()) {
			callIdOfRequest = matcher.group(1);
			inSession = currentCallId != null && callIdOfRequest.contentEquals(currentCallId);
		}
		doLog(String.format("Request is%sin session, because %s %s %s",
				(inSession) ? " " : " NOT ",
				callIdOfRequest,
				(inSession) ? "=" : "!=",
						currentCallId));
		return inSession;
	}

	/**
	 * Receives request BYE - sends response 200 OK and then ends requests activity.
	 * @param evt
	 * @param st
	 */
	private void processBye(RequestEvent evt , ServerTransaction st) {
		doLog("Bye received");
		Request request = evt.getRequest();
		// A BYE whose Call-ID does not match the current dialog gets no response from here and
		// changes no state.
		if (isRequestInSession(request)) {
			Dialog newDialog = evt.getDialog();
			doLog("Dialog State = " + newDialog.getState());
			try {
				Response response = m_messageUtils.getMessageFactory().createResponse(Response.OK, request);
				st.sendResponse(response);
				doLog("200 OK sent.");
				doLog("Dialog State = " + newDialog.getState());
			} catch (Exception e) {
				doLog("Error creating 200 OK", e);
				m_control.processException(e, ErrorCode.Server);
			}
			// A BYE on the refer dialog only ends that leg and keeps the current call and its
			// state. Any other in-session BYE ends the current call.
			if (newDialog.equals(m_referDialog)) {
				doLog ("Ending the refered call");
				m_referDialog = null;
			} else {
				m_referDialog = null;
				m_dialog = null;
				m_sentInviteTransaction = null;
				m_control.processEvent(new CallFinishedEvent("hangup", this));
			}
		}
    }

	/**
	 * Processes the received ACK. After receiving an ACK event the call is
	 * established.
	 * @param evt request event
	 * @param st server transaction
	 */
    private void processAck(RequestEvent evt , ServerTransaction st) {
		Request request = evt.getRequest();
		doLog("Received an ACK");
		// An ACK completes an incoming call. Its dialog becomes current (the stack may pass no
		// server transaction for the ACK of a 2xx), and the call is reported without SDP,
		// initialized by the caller.
		m_dialog = evt.getDialog();
		doLog("Dialog state: " + m_dialog.getState());
		Address address = ((FromHeader) request.getHeader (FromHeader.NAME)).getAddress();
		String fromString = MessageUtilities.extractAddress(address);
        if (address.getDisplayName() != null) {
        	fromString = address.getDisplayName() + " <" + fromString + ">";
        }
		CallEstablishedEvent callEvent = new CallEstablishedEvent(fromString, null, 0, null, 0, null, null, this);
		callEvent.setInitializedBy(fromString);
		m_control.processEvent(callEvent);
	}

    /**
     * Processes CANCEL request. Basically this step terminates the ongoing transaction by 
     * sending 200 OK for the received CANCEL and then sending 487 for the actual
     * INVITE request when the dialog is still early.
     * @param evt received CANCEL request
     * @param st ServerTransaction
     */
	private void processCancel(RequestEvent evt , ServerTransaction st) {
		doLog("Received cancel");
        Request request = evt.getRequest();
        try {
        	// notify application about the cancel
        	m_control.processEvent(new CallCanceledEvent("Call was canceled.", this));
        	// send response 200 OK for the CANCEL
        	Response response = m_messageUtils.getMessageFactory().createResponse(Response.OK, request);
        	doLog("200 OK response sent");
			doLog(response.toString());
        	st.sendResponse(response);
			// send a 487 for the initial invite request
			doLog("dialog " + (m_dialog != null ? " state is " + m_dialog.getState() : "is null"));
			// The 487 for the pending INVITE is sent only while the dialog is still early. A
			// CANCEL after answering only gets its own 200.
			if(m_dialog.getState() == DialogState.EARLY){
				m_responseSender.sendRequestTerminatedResponse();
				m_dialog = null;
			}
        } catch (Exception e) {
			doLog("Parse Exception", e);
		}
	}

	/**
	 * Receives SIP NOTIFY message - processes the message, sends OK and notifies application 
	 * about the new info.
	 * @param evt RequestEvent
	 * @param st ServerTransaction
	 */
	private void processNotify(RequestEvent evt, ServerTransaction st) {
        Request notify = evt.getRequest();
        doLog (notify.toString());
		
		Address address = ((FromHeader) notify.getHeader (FromHeader.NAME)).getAddress();
		String sender = MessageUtilities.extractAddress(address);
		
		try {
			Response ok = m_messageUtils.getMessageFactory().createResponse(Response.OK, notify);

			ToHeader toHeader = (ToHeader)ok.getHeader("To");
			if(toHeader.getTag() == null) {
				toHeader.setTag(MessageUtilities.createTag());
			}

			// The 200 goes out before the body is parsed, so a malformed body is only reported as
			// a notify error afterwards.
			st.sendResponse(ok);
			
			SubscriptionStateHeader subscriptionStateHeader = 
				(SubscriptionStateHeader)notify.getHeader(SubscriptionStateHeader.NAME);
			
			// A terminated subscription drops the notifier for the sender, and no presence body is
			// read.
			if(subscriptionStateHeader.getState().equalsIgnoreCase("terminated")) {
				
				this.m_presentityManager.removeNotifier(sender);
				this.m_control.processEvent(new InfoEvent(
						String.format("Subscription by user %s has been terminated. Reason: %s", sender, subscriptionStateHeader.getReasonCode())));
				
			} else {
				ContentTypeHeader contentTypeHeader = (ContentTypeHeader)notify.getHeader(ContentTypeHeader.NAME);
				if(contentTypeHeader != null) {
    				String xmlType = contentTypeHeader.getContentSubType();
		
		    		if(xmlType.equals("pidf+xml")) {
		    			
		    			String pidfContent = new String(notify.getRawContent());
		    			XMLpidfParser pidfParser = new XMLpidfParser();
						pidfParser.parsePidfString(pidfContent);
		    			doLog("Content parsed");
		
		    			PresenceTag presenceTag = pidfParser.getPresenceTag();
		    			LinkedList<TupleTag> tupleTags = new LinkedList<TupleTag>();
		    			tupleTags = presenceTag.getTupleTags();
		    			TupleTag tupleTag = tupleTags.getFirst();
		    			String notifyString = tupleTag.getStatusTag().getBasicTag().getContent();
		    			
		    			// parse extended info
		    			if(notifyString.equals("open")) {
		    				if(tupleTag.getStatusTag().getNoteTag() != null) {
		    					notifyString = tupleTag.getStatusTag().getNoteTag().getContent();
		    				} else {
		    					LinkedList<NoteTag> noteTags = tupleTag.getNoteTags();
		    					if (noteTags.isEmpty()) {
		    						notifyString = "online";
		    					} else {
		    						notifyString = noteTags.getFirst().getContent();
		    					}
		    				}
		    			}
						// pass the presence state to the application
		    			m_control.processEvent(new NotificationEvent(presenceTag.getEntity(), notifyString, this));
					}
				}
			}
		} catch (Exception e) {
			doLog("Error sending 200 Ok", e);
			m_control.processException(e, ErrorCode.Notify);
		}
	}

	/**
	 * Processes the received message - sends Ok back notifies controller about message
	 * @param evt request event
	 * @param st server transaction
	 */
	private void processMessage(RequestEvent evt, ServerTransaction st) {
        Request message = evt.getRequest();
        doLog(message.toString());
        doLog("Processing incoming message");
        byte[] rawMessage = message.getRawContent();
        String messageText = "";
        // A missing body or failed decoding leaves the text empty rather than null.
        if (rawMessage != null) {
        	try {
				messageText = new String(rawMessage, "UTF-8");
				doLog(String.format("Incoming message is: %s", messageText));
			} catch (UnsupportedEncodingException e) {
				doLog("Unsupported or malformed message format");
			}
        } else {
        	doLog("Incoming message is empty");
        }
        try {
			Response ok = m_messageUtils.getMessageFactory().createResponse(Response.OK, message);
			ToHeader toHeader = (ToHeader)ok.getHeader("To");
			if(toHeader.getTag() == null) {
				toHeader.setTag(MessageUtilities.createTag());
			}
			if ((st = assureServerTransaction(st, message)) != null) {
				st.sendResponse(ok);
			}
		} catch (Exception e) {
			doLog("Error sending 200 Ok", e);
			m_control.processException(e, ErrorCode.Message);
		}
        
        try {
			// Text is delivered only with a valid X-GarvoVia-Message header. When the header is
			// missing, the lookup throws and the message is only logged. The 200 has already been
			// sent in both cases.
			String messageHeader = message.getHeader("X-GarvoVia-Message").toString();
			XGarvoViaMessage garvoviaMessage = new XGarvoViaMessage(messageHeader);
			if (garvoviaMessage.isValid()) {
				doLog(String.format("Delivering message, %s", garvoviaMessage.getFromId()));
    			IncomingMessageEvent newMessage = new IncomingMessageEvent();
    			newMessage.setMessageText(messageText);
    			newMessage.setParticipantId(garvoviaMessage.getFromId());
    			newMessage.setIsPrivate(garvoviaMessage.isPrivate());
    			m_control.processEvent(newMessage);
			} else {
				doLog(String.format("Message header is not valid: %s", messageHeader));
			}
		} catch (Exception e) {
			doLog("Unable to parse header", e);
		}
	}

	/**
	 * Returns created server transaction if previous was null.
	 * @param serverTransaction
	 * @param request
	 * @return server transaction
	 */
	private ServerTransaction assureServerTransaction(ServerTransaction serverTransaction, 
			Request request) {
		ServerTransaction assuredServerTransaction = serverTransaction;
		// Returns null when no transaction could be created, for example when one already exists
		// for the request. Callers then send no response.
		if (assuredServerTransaction == null) {
	    	try {
				assuredServerTransaction = m_sipProvider.getNewServerTransaction(request);
			} catch (Exception e) {
				assuredServerTransaction = null;
				doLog("Transaction already exists", e);
				m_control.processException(e, ErrorCode.Server);
			}
	    }
		return assuredServerTransaction;
	}	
	
	/**
	 * Receives SUBSCRIBE request - stores subscriber info in presentity manager and sends OK.
	 * @param evt RequestEvent
	 * @param st server transaction
	 */
	private void processSubscribe(RequestEvent evt, ServerTransaction st) {
        Request subscribe = evt.getRequest();
        doLog(subscribe.toString());
		if ((st = assureServerTransaction(st, subscribe)) != null) {
	        Dialog subscribeDialog = st.getDialog();
	        
	        EventHeader eventHeader = (EventHeader)subscribe.getHeader(EventHeader.NAME);
	        // Only the presence event package is accepted. Any other package, or no Event header,
	        // gets 489 Bad Event.
	        if(eventHeader != null && eventHeader.getEventType().equalsIgnoreCase("presence")) {
		        ExpiresHeader expires = (ExpiresHeader) subscribe.getHeader("Expires");
		        // Without Expires the default of 3600 s applies, as granted in the 200 below.
		        int exp = expires != null ? expires.getExpires() : 3600;
		        Address address = ((FromHeader) subscribe.getHeader (FromHeader.NAME)).getAddress();
		        String sender = MessageUtilities.extractAddress(address);
		        Subscriber subscriber = new Subscriber(sender);
		        
		        try {
					// The subscription dialog is not tied to a call, so it must survive a BYE.
					subscribeDialog.terminateOnBye(false);
				} catch (SipException e1) {
					doLog("Sip exception", e1);
					m_control.processException(e1, ErrorCode.Subscribe);
				}
		        subscriber.setDialog(subscribeDialog);
		        // Expires 0 is an unsubscribe, so such a subscriber is never stored.
		        if(exp != 0){
		        	m_presentityManager.addSubscriber(subscriber);
		        }
	
				Response response = null;
				try {
					response = m_messageUtils.getMessageFactory().createResponse(Response.OK, subscribe);
					ContactHeader contactHeader = m_messageUtils.createContactHeader (m_control.getUsername(), "udp");
					response.addHeader (contactHeader);
					ExpiresHeader expiresHeader = (ExpiresHeader) subscribe.getHeader("Expires");
					if(expiresHeader == null) {
		        		expiresHeader = m_messageUtils.getHeaderFactory().createExpiresHeader(3600);
		        	}
		        	response.addHeader (expiresHeader);
		        	st.sendResponse(response);
					doLog("Response 200 OK was sent.");
				} catch (Exception e) {
					doLog("error creating 200 OK", e);
					m_control.processException(e, ErrorCode.Subscribe);
				}
		
				// An unsubscribe still gets a final NOTIFY with state terminated before the
				// subscriber is removed.
				if(exp == 0){
					m_presentityManager.sendNotifyToSubscriber(subscriber, "terminated");
					m_presentityManager.removeSubscriber(sender);
				} else {
					m_presentityManager.sendNotifyToSubscriber(subscriber, "active");
				}
	        } else {
	        	try {
	        		Response response = m_messageUtils.getMessageFactory().createResponse(Response.BAD_EVENT, subscribe);
	        		response.setReasonPhrase("Bad Event");
					st.sendResponse(response);
				} catch (Exception e) {
					doLog("error creating 489 Bad Event", e);
					m_control.processException(e, ErrorCode.Subscribe);
				}
	        }
		}
	}

	/**
	 * Handles SIP OPTIONS message, creates response and sends it.
	 * @param evt RequestEvent
	 * @param st ServerTransaction
	 */
	private void processOptions(RequestEvent evt, ServerTransaction st) {
		doLog("OPTIONS request received");
		Request request = evt.getRequest();
		doLog (request.toString());
		String from = createContactURI();
		try {
			Response response = m_messageUtils.getMessageFactory().createResponse(Response.OK, request);
			ToHeader toHeader = (ToHeader)response.getHeader("To");
			// OPTIONS is answered outside any dialog, so a fresh To tag is added each time.
			toHeader.setTag(MessageUtilities.createTag());
			ContactHeader contactHeader = m_messageUtils.createContactHeader (from, "UDP");
			response.addHeader (contactHeader);
			AllowHeader allowHeader = m_messageUtils.getHeaderFactory()
				.createAllowHeader("ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER");
			response.addHeader (allowHeader);
			AcceptHeader acceptHeader = m_messageUtils.getHeaderFactory().createAcceptHeader("application", "sdp");
			response.setHeader(acceptHeader);
			AcceptLanguageHeader alh = m_messageUtils.getHeaderFactory().createAcceptLanguageHeader(Locale.ENGLISH);
			response.setHeader(alh);
			// Add UA header
			UserAgentHeader uaHeader = m_messageUtils.createUserAgentHeader(m_messageUtils.getUserAgentHeaderString()); 
			response.addHeader(uaHeader);
			
			doLog(response.toString());
			if ((st = assureServerTransaction(st, request)) != null) {
				st.sendResponse(response);
				doLog("200 OK response to OPTIONS sent");
			}
		} catch (Exception e) {
			doLog("Error while creating 200 OK response to OPTIONS request", e);
			m_control.processException(e, ErrorCode.Options);
		}
	}

	/**
	 * Processes REFER request.
	 * Request aims to transfer session. Only a REFER that belongs to the active session is
	 * accepted, any other is answered with 481. Sends 202 Accepted and a NOTIFY to the referrer,
	 * then extracts the contact info from the Refer-To header and creates new call.
	 * @param evt
	 * @param st
	 */
	private void processRefer(RequestEvent evt, ServerTransaction st) {
		Request refer = evt.getRequest();
		doLog("received a REFER request");
		doLog (refer.toString());
		// A REFER outside the current call is refused with 481, and no transfer starts.
		if (!isRequestInSession(refer)) {
			if ((st = assureServerTransaction(st, refer)) != null) {
				try {
					Response response = m_messageUtils.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, refer);
					st.sendResponse(response);
					doLog("Response 481 to REFER was sent.");
				} catch (Exception e) {
					doLog("error creating 481 response to REFER", e);
				}
			}
			return;
		}
		// The REFER's dialog is stored first, because sendNotify() and the final NOTIFY from
		// processInviteOK() or processCallDeclined() go through it.
		m_referDialog = evt.getDialog();
		doLog ("remote cseq is " + m_referDialog.getRemoteSeqNumber());
		doLog ("local cseq is " + m_referDialog.getLocalSeqNumber());
		if ((st = assureServerTransaction(st, refer)) != null) {
			Response response = null;
			try {
				// Order: 202, then NOTIFY "SIP/2.0 100 Trying" on the refer dialog, then the new
				// call to the Refer-To target.
				response = m_messageUtils.getMessageFactory().createResponse(Response.ACCEPTED, refer);
				ContactHeader contactHeader = m_messageUtils.createContactHeader (m_control.getUsername(), "udp");
				response.addHeader (contactHeader);
				st.sendResponse(response);
				doLog("Response 202 Accepted was sent.");

				// sending notify
				sendNotify("active", "SIP/2.0 100 Trying");

				ReferTo referTo = (ReferTo)refer.getHeader("Refer-To");
				m_control.makeCall(MessageUtilities.extractAddress(referTo.getAddress()), true);

			} catch (Exception e) {
				doLog("error creating 202 Accepted", e);
				m_control.processException(e, ErrorCode.Refer);
			}
		}
	}

	/**
	 * Method is used to send the REGISTER request with SIP authorization header.
	 * The digest is computed either here or by the application (javascript side).
	 * 
	 * @param response
	 *            Unauthorized response to REGISTER request.
	 * @param requestURI
	 *            Destination URI of the REGISTER request.
	 */
	private void registerAuthenticate(Response response, URI requestURI) {
		CSeqHeader cseq = (CSeqHeader)response.getHeader(CSeqHeader.NAME);
		if (cseq.getMethod().equals("REGISTER")) {
			try {
				int newExpires = m_control.getRegistrationPeriod();
				ExpiresHeader expHeader = (ExpiresHeader)response.getHeader(ExpiresHeader.NAME);
				// A challenge carrying Expires 0 answers a deregistration, so the authenticated
				// retry keeps 0 instead of the configured period.
				if (expHeader != null && expHeader.getExpires() == 0){
					newExpires = 0;
				}
				String from=createContactURI();
				// The retry reuses the registration Call-ID and takes the next CSeq; a challenged
				// REGISTER with CSeq 42 is re-sent as 43. m_register is kept so finishRegister()
				// can add the digest computed in javascript.
				m_register = m_messageUtils.createRegister(
						m_control.getRegistrar(), 
						m_control.getUsername(), 
						m_control.getUsername(), 
						(m_registerCseq += 1), 
						m_registerCallId, 
						m_control.getHost(), 
						"UDP", 
						newExpires);
				doLog("register created");
				

				ContactHeader contactHeader = m_messageUtils.createContactHeader(from, "UDP");
	    		m_register.setHeader(contactHeader);
				
				// WWW-Authenticate wins when both headers are present. Proxy is chosen only when
				// the response carries Proxy-Authenticate alone.
				AuthenticationType authenticationType = AuthenticationType.Web;
				if(response.getHeader("WWW-Authenticate") == null && response.getHeader("Proxy-Authenticate") != null){
					authenticationType = AuthenticationType.Proxy;
				}
				
				doLog("auth type");
				String sipHeaderName = null;
				AuthenticationHeader authenticationHeaderInResponse = null;
				switch(authenticationType) {
					case Proxy: {
						doLog("proxy");
						sipHeaderName = "Proxy-Authenticate";
						authenticationHeaderInResponse = (AuthenticationHeader) response.getHeader(sipHeaderName);
						m_webmailAuthorizationHeader = (AuthenticationHeader)m_messageUtils.getHeaderFactory()
								.createProxyAuthorizationHeader(authenticationHeaderInResponse.getScheme());
						break;
					}
					case Web: {
						doLog("web");
						sipHeaderName = "WWW-Authenticate";
						authenticationHeaderInResponse = (AuthenticationHeader) response.getHeader(sipHeaderName);
						doLog("webmailauthheader");
						m_webmailAuthorizationHeader = (AuthenticationHeader)m_messageUtils.getHeaderFactory()
								.createAuthorizationHeader(authenticationHeaderInResponse.getScheme());
						break;
					}
					default:
						break;
				}
				
				doLog("auth response");
				String nonce = authenticationHeaderInResponse.getNonce();
				String realm = authenticationHeaderInResponse.getRealm();
				String qop = authenticationHeaderInResponse.getQop();
				String opaque = authenticationHeaderInResponse.getOpaque();
				authenticationHeaderInResponse.getCNonce();

				String username = m_control.getUsername();
				// The digest user is the part of the login before '@'. A login without '@' makes
				// substring throw, which is reported as a register error.
				username = username.substring(0,	username.indexOf("@"));
				
				doLog("user");
				
				m_webmailAuthorizationHeader.setUsername(username);
				m_webmailAuthorizationHeader.setRealm(realm);
				m_webmailAuthorizationHeader.setNonce(nonce);
				m_webmailAuthorizationHeader.setURI(requestURI);

				if (opaque != null) {
					m_webmailAuthorizationHeader.setOpaque(opaque);
				}
				
				doLog("java");

				if (m_javaAuthenticate) {
					doLog("performing authentication in java");
					m_authUtilities.initialize(realm, username, m_control.getPassword(), requestURI.toString(), 
							nonce, cseq.getMethod(), "MD5");
					m_webmailAuthorizationHeader.setResponse(m_authUtilities.generateRespone());
					m_register.addHeader(m_webmailAuthorizationHeader);
					ClientTransaction ct = m_sipProvider.getNewClientTransaction(m_register);
					ct.sendRequest();
					doLog(m_register.toString());
				}
				else {
					if (qop != null) {
						m_webmailAuthorizationHeader.setQop(qop);
					}
					doLog("performing authentication in javascript");
					
					String authenticateHeader = response.getHeader(sipHeaderName).toString();
					String headerName = sipHeaderName;
					doLog(authenticateHeader);
					// strip the header name and the following ": "
					authenticateHeader = authenticateHeader.substring(
							authenticateHeader.indexOf(headerName) + headerName.length() + 2, authenticateHeader.length());
					m_control.authenticate(authenticateHeader, null, null);
				}
			} catch (Exception e) {
				doLog("Error creating REGISTER message", e);
				m_control.processException(e, ErrorCode.Register);
			}
		} else {
			doLog("Required registration after sending something else than register");
		}
	}
	
	/**
	 * Create the AuthenticationHeader of WWW Authentication which is then added to the 
	 * primary request that was rejected.
	 */
	private void wwwAuthenticate(Response response, Address from, Address to, URI requestURI, ContentTypeHeader contType, 
			ContentLengthHeader contLen, byte [] content) {
		m_authenticationType = AuthenticationType.Web;
		authenticate(m_authenticationType, "WWW-Authenticate", 
				response, from, to, requestURI, contType, contLen, content);
	}
	
	/**
	 * Create the AuthenticationHeader of Proxy Authentication which is then added to the 
	 * primary request that was rejected.
	 */
	private void proxyAuthenticate(Response response, Address from, Address to, URI requestURI, 
			ContentTypeHeader contType, ContentLengthHeader contLen, byte [] content) {
		m_authenticationType = AuthenticationType.Proxy;
		authenticate(m_authenticationType, "Proxy-Authenticate", 
				response, from, to, requestURI, contType, contLen, content);
	}
	
	/**
	 * Logic that is responsible for handling authentication.
	 * @param type - header for digest
	 * @param sipHeaderName - authenticate header (proxy/www)
	 * @param response
	 * @param from
	 * @param to
	 * @param requestURI
	 * @param contType
	 * @param contLen
	 * @param content
	 */
	private void authenticate(AuthenticationType type, String sipHeaderName, Response response, Address from, Address to, URI requestURI, 
			ContentTypeHeader contType, ContentLengthHeader contLen, byte [] content) {
		CSeqHeader cseq = (CSeqHeader)response.getHeader(CSeqHeader.NAME);
		
		String fromString = MessageUtilities.extractAddress(from);
		String toString = MessageUtilities.extractAddress(to);
				
		long seqNum = cseq.getSeqNumber();
		try {
			// The challenged request is rebuilt rather than resent. It keeps the same method and
			// Call-ID, and its CSeq is one higher than the challenged one; an INVITE with CSeq 7
			// is retried as 8. The original body and its Content-Length are copied when there was
			// a body.
			m_authorizationRequest = m_messageUtils.createRequest(toString, fromString, cseq.getMethod(), 
					(CallIdHeader)response.getHeader("Call-ID"), (seqNum += 1), m_control.getHost(), m_sipPort, "UDP");
			if (content != null) {
				m_authorizationRequest.addHeader(contLen);
				m_authorizationRequest.setContent(content, contType);
			}
			
    		String fromURI = createContactURI();
			ContactHeader cont = m_messageUtils.createContactHeader(fromURI, "UDP");
			m_authorizationRequest.addHeader(cont);
			
			AuthenticationHeader authenticationHeader = (AuthenticationHeader) response.getHeader(sipHeaderName);
			
			String schema = authenticationHeader.getScheme();
			String nonce = authenticationHeader.getNonce();
			String realm = authenticationHeader.getRealm();
			String qop = authenticationHeader.getQop();
			String opaque = authenticationHeader.getOpaque();
			authenticationHeader.getCNonce();
			String algorithm = authenticationHeader.getAlgorithm();
			String username = m_control.getUsername();
			// As in registerAuthenticate(), a login without '@' throws here and is reported as an
			// auth error.
			username = username.substring(0,	username.indexOf("@"));
			
			switch(type) {
				case Proxy:
					m_authorizationHeader = m_messageUtils.getHeaderFactory().createProxyAuthorizationHeader(schema);
					break;
				case Web:
					m_authorizationHeader = m_messageUtils.getHeaderFactory().createAuthorizationHeader(schema);		
				break;
				default:
					break;
			}
			doLog("WWW-Authenticate field created");
			
			m_authorizationHeader.setUsername(username);
			m_authorizationHeader.setRealm(realm);
			m_authorizationHeader.setNonce(nonce);
			m_authorizationHeader.setURI(requestURI);
			
			if (opaque != null) {
				m_authorizationHeader.setOpaque(opaque);
			}
			doLog("credentials set");
			
			// The java path computes an MD5 digest and sends the request at once, then clears the
			// stored request; the header is kept for the ACK. The javascript path keeps both until
			// finishAuthentication() supplies the digest, and copies qop and algorithm so the
			// external side can compute it.
			if (m_javaAuthenticate) {
				doLog("performing authentication in java");
				m_authUtilities.initialize(realm, username, m_control.getPassword(), requestURI.toString(), 
						nonce, cseq.getMethod(), "MD5");
				String resp = m_authUtilities.generateRespone();
				m_authorizationHeader.setResponse(resp);
				
				m_authorizationHeader.setAlgorithm("MD5");
				m_authorizationRequest.addHeader(m_authorizationHeader);

				ClientTransaction ct = m_sipProvider.getNewClientTransaction(m_authorizationRequest);
				// A retried INVITE becomes the current invite transaction and dialog, so timeouts,
				// CANCEL and the 200 handling refer to it and not to the challenged one.
				if (cseq.getMethod().equals("INVITE")) {
					m_sentInviteTransaction = ct;
					m_dialog = m_sentInviteTransaction.getDialog();
				}
				ct.sendRequest();
				doLog(m_authorizationRequest.toString());
				doLog("Authorized request sent");
				m_authorizationRequest = null;
			} else {
				if (qop != null) {
					m_authorizationHeader.setQop(qop);
				}
				if (algorithm != null) {
					m_authorizationHeader.setAlgorithm(algorithm);
				}
				doLog("performing authentication in javascript");
				String authenticateHeader = response.getHeader(sipHeaderName).toString();
				doLog(authenticateHeader);
				// strip the header name and the following ": "
				authenticateHeader = authenticateHeader.substring(
						authenticateHeader.indexOf(sipHeaderName) + sipHeaderName.length() + 2, authenticateHeader.length());
				m_control.authenticate(authenticateHeader, cseq.getMethod(), requestURI.toString());
			}
		} catch (Exception e) {
			doLog("Error creating www authenticated request", e);
			m_control.processException(e, ErrorCode.Auth);
		}
	}
	
	/**
	 * Creates the CANCEL request using the active INVITE transaction.
	 */
	private void sendCancel() {
		try{
			Request cancel = m_sentInviteTransaction.createCancel();
			doLog("CANCEL created");
			doLog (cancel.toString());
			ClientTransaction cancelTid = m_sipProvider.getNewClientTransaction(cancel);
			doLog("new client transation created");
			cancelTid.sendRequest();
			doLog("CANCEL request sent");
	    }
	    catch(SipException e){
	    	doLog("Error while sending Cancel", e);
	    }
	}

	/**
	 * Creates and sends the request NOTIFY with the provided subscription state and 
	 * the body of the NOTIFY
	 * @param subscriptionState 2nd token of the "Subscription-State" header
	 * @param body body of the request
	 */
	private void sendNotify(String subscriptionState, String body) {
		try {
			// Refer NOTIFYs always go through m_referDialog. The body is a SIP status line
			// describing the transfer progress.
			Request notify = m_messageUtils.createNotify(m_control.getHost(), "UDP", "refer", subscriptionState, body, m_referDialog);
            doLog (notify.toString());
			ClientTransaction trans = m_sipProvider.getNewClientTransaction(notify);
			m_referDialog.sendRequest (trans);
			doLog("Notify sent");
		} catch (Exception e) {
			doLog("Error creating NOTIFY message", e);
			m_control.processException(e, ErrorCode.Notify);
		}
	}
	
	/**
	 * Sends instant message to the provided address.
	 * @param to
	 * @param message
	 */
	public void sendMessage(String to, String fromUsername, String fromDisplayName, String callID, String message) {
		// Defaults to recipient id "*" and a non-private message.
		sendMessage(to, fromUsername, fromDisplayName, callID, "*", message, false);
	}
	
	/**
	 * Sends instant message to the provided address.
	 * @param to
	 * @param message
	 * @param toId
	 * @param isPrivate
	 */
	public void sendMessage(String to, String fromUsername, String fromDisplayName, String callID, String toId, String message, boolean isPrivate) {
		doLog(String.format("Sending message request from %s, to %s", fromUsername, to));
        try {
            // m_conferenceId is the id parsed in the last conference createSession(), or 0 before
            // any.
            Request message_request = m_messageUtils.createSendMessage(to, fromUsername, fromDisplayName, callID,
            		MessageUtilities.generateCSeq(), toId, message, m_conferenceId, isPrivate, m_control.getHost());
            ClientTransaction transaction = m_sipProvider.getNewClientTransaction(message_request);
            transaction.sendRequest();
            doLog("Message sent to the server");
		} catch (Exception e) {
			doLog("Error creating incoming message request", e);
			m_control.processException(e, ErrorCode.Message);
		}
	}
}
