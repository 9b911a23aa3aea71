/*
 * Reports applet events to a JavaScript listener. Each public method builds a string array whose
 * first element names the event kind and whose other elements carry its details, then passes it to
 * one callback method on one callback object. Errors first map their ErrorCode category to an
 * "ERR_" string. Calls to the listener are synchronized on this reporter, so events from several
 * threads reach the page one at a time; with no callback object, every report is silently dropped.
 */
package com.garvovia.control;

import netscape.javascript.JSObject;

public class Reporter {
    /**
     * Error code enumerator, used to group all errors to several categories
     */
    public static enum ErrorCode {
        Server,
        Auth,
        Register,
        Message,
        Notify,
        Options,
        Invite,
        Refer,
        Subscribe,
        Dtmf,
        Keep,
        Response
    }

    /**
     * Page object that receives all reports; it may be null, in which case nothing is sent.
     */
    private JSObject m_callbackObject;
    /**
     * Name of the method invoked on the callback object; it is the same for every event kind.
     */
    private String m_callbackMethod;

    public Reporter(JSObject callbackObject, String callbackMethod) {
        m_callbackObject = callbackObject;
        m_callbackMethod = callbackMethod;
    }

    /**
     * Synchronized so that two threads cannot call into the page's script through this reporter at
     * the same time.
     */
    private synchronized void callListener(String[] fields) {
        if (m_callbackObject != null) {
            // The array becomes the argument list, so the JavaScript method receives the event
            // name first and the details after it.
            m_callbackObject.call(m_callbackMethod, fields);
        }
    }

    /**
     * Maps each category to its fixed string, for example Dtmf gives "ERR_DTMF"; a null code
     * throws NullPointerException at the switch.
     */
    private String getErrorCode(ErrorCode code) {
        String errorCode = "ERR_UNSPECIFIED";

        switch (code) {
            case Server: {
                errorCode = "ERR_SERVER";
            } break;
            case Auth: {
                errorCode = "ERR_AUTH";
            } break;
            case Register: {
                errorCode = "ERR_REGISTER";
            } break;
            case Message: {
                errorCode = "ERR_MESSAGE";
            } break;
            case Notify: {
                errorCode = "ERR_NOTIFY";
            } break;
            case Options: {
                errorCode = "ERR_OPTIONS";
            } break;
            case Invite: {
                errorCode = "ERR_INVITE";
            } break;
            case Refer: {
                errorCode = "ERR_REFER";
            } break;
            case Subscribe: {
                errorCode = "ERR_SUBSCRIBE";
            } break;
            case Dtmf: {
                errorCode = "ERR_DTMF";
            } break;
            case Keep: {
                errorCode = "ERR_KEEP";
            } break;
            case Response: {
                errorCode = "ERR_RESPONSE";
            } break;
        }

        return errorCode;
    }

    public void error(String errKey, Reporter.ErrorCode errCode) {
        // For example error("timeout", ErrorCode.Invite) sends ["Error", "timeout", "ERR_INVITE"].
        this.callListener(new String[] {"Error", errKey, this.getErrorCode(errCode)});
    }

    public void authenticate(String authenticateHeader, String method, String requestUri) {
        // Sends four fields in this order: event name, header, request method and request URI.
        this.callListener(new String[] {"Authenticate", authenticateHeader, method, requestUri});
    }

    public void info(String message) {
        this.callListener(new String[] {"Info", message});
    }

    public void callFinished(String message) {
        this.callListener(new String[] {"CallFinished", message});
    }

    public void incomingCall(String address, String mode) {
        this.callListener(new String[] {"IncomingCall", address, mode});
    }

    public void incomingConferenceMessage(String fromAddress, String message) {
        this.callListener(new String[] {"IncomingConferenceMessage", fromAddress, message});
    }

    public void incomingParticipantMessage(String fromAddress, String message) {
        this.callListener(new String[] {"IncomingParticipantMessage", fromAddress, message});
    }

    public void callEstablished(String address, String initialized, String reason) {
        this.callListener(new String[] {"CallEstablished", address, initialized, reason});
    }

    public void userBusy(String address) {
        this.callListener(new String[] {"UserBusy", address});
    }

    public void callCanceled(String message) {
        this.callListener(new String[] {"CallCanceled", message});
    }

    public void notification(String address, String status) {
        this.callListener(new String[] {"Notification", address, status});
    }

    public void registrationEvent(String registrar, String state) {
        this.callListener(new String[] {"RegistrationEvent", registrar, state});
    }

    public void mikogoError(String message) {
        this.callListener(new String[] {"MikogoError", message});
    }

    public void mikogoStopped() {
        // The only event sent with no detail fields, just its name.
        this.callListener(new String[] {"MikogoStopped"});
    }
}
