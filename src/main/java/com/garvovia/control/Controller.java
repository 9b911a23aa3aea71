package com.garvovia.control;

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
import com.garvovia.control.events.VideoStreamReceivedEvent;
import com.garvovia.mikogo.MikogoAppletDownload;
import com.garvovia.presence.PresentityManager;
import com.garvovia.protocol.sip.SipManager;
import com.garvovia.session.SessionCallState;
import com.garvovia.session.SessionRegistrationState;
import com.garvovia.shared.utilities.Email;
import com.garvovia.shared.utilities.NetworkUtilities;
import com.garvovia.shared.utilities.Out;
import com.garvovia.shared.utilities.ThreadUtils;
import com.sun.applet.mc.softphone.media.MediaManager;
import com.sun.applet.mc.softphone.media.MediaManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.LineUnavailableException;
import javax.swing.JApplet;

import netscape.javascript.JSObject;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Top level class of the applet. It contains logic of the application. Only
 * this class has knowledge about other parts and modules of the application.There are
 * methods which can be called by the UI part - mainly makeCall and makeConferenceCall
 * methods. This class processes all the SIP events and reports them to the
 * Webmail part of the application.
 */
public class Controller extends JApplet {
    /**
     * serial number of this class used by serialization mechanism.
     */
    private static final long serialVersionUID = 1070770336672032631L;

    /**
     * constant used for finding parameter of applet called initobject. This
     * parameter contains description of object which will be used for reporting
     * SIP events.
     */
    private static final String INIT_OBJECT_PARAM = "initobject";

    /**
     * constant used for finding parameter of applet called initcode. This
     * parameter contains code where actual initialization of reporter object
     * takes place. This code instantiates the reporter object.
     */
    private static final String INIT_CODE_PARAM = "initcode";

    /**
     * default expiry, in seconds, of presence subscriptions.
     */
    private final int DEFAULT_EXPIRES_TIME = 3600;

    /**
     * in order to maintain connection above NAT device, keep alive messages must
     * be sent to outbound proxy server. These messages with value of 30 seconds
     * will be sent during registration.
     */
    private final int KEEP_ALIVE_INTERVAL = 30;

    /**
     * constant of standard SIP port to which are all SIP messages sent in case
     * user didn't set up anything else.
     */
    private final int DEFAULT_SIP_PORT = 5060;

    /**
     * logging mechanism of this class.
     */
    private static AppletLog m_log = new AppletLog(Logger.getLogger(Controller.class.getName()));

    /**
     * the applet instance, set in init. The media classes reach the applet
     * through it.
     */
    private static Controller m_instance;

    /**
     * this pattern is used in order to extract the response value from the
     * data passed back by webmail.
     */
    private static Pattern m_webmailResponsePattern = Pattern.compile("response=\"(.+?)\"");

    /**
     * sip manager of this application which is responsible for all SIP related
     * functionality. Almost all processing of the SIP events goes through it.
     */
    private SipManager m_sipManager;

    /**
     * media manager of this application responsible for all media related
     * functionality such as opening microphone and speaker and streaming media
     * goes through it. The media manager is also responsible for streaming
     * sounds to the user - such as busy signal or ring tone.
     */
    private MediaManager m_mediaManager;

    /**
     * media manager used for a transferred (referred) call.
     */
    private MediaManager m_referMediaManager;

    /**
     * handy alias to presenity manager so that it wouldn't be necessary to obtain
     * it via SIP manager all the time.
     */
    private PresentityManager m_presentityManager;

    /**
     * default port used by this applet or actually audio or video rtp sessions
     * related to it. It's actually UDP port number. It is randomly generated
     * every time we start new conference.
     */
    private int m_audioPort;

    /**
     * this represents username of the user.
     */
    private String m_username;

    /**
     * this represents display name of the user.
     */
    private String m_displayName;

    /**
     * this represents password of the user. It isn't set for anonymous single
     * calls.
     */
    private String m_password;

    /**
     * IP address of this applet's host, in other words the IP address of the
     * computer where the applet is running.
     */
    private String m_host;

    /**
     * Participant data passed from Webmail part of application.
     */
    private String m_participantData;

    /**
     * Address of registrar, taken from the domain part of the username.
     */
    private String m_registrar;

    /**
     * address of outbound proxy where every request is supposed to be send. This
     * information is set by virtue of login and readParams methods which are exposed
     * to JavaScript.
     */
    private String m_outboundProxy;

    /**
     * outbound proxy port, where every SIP messages sent by this UA will go.
     */
    private int m_sipPort;

    /**
     * every SIP call has specific address where call request will be sent. This
     * property keeps that address. The makeCall method sets this address.
     */
    private String m_to;

    /**
     * in some cases, call should be performed anonymously. In such cases, this
     * property keeps username used for the call.
     */
    private String m_anonymousUsername;

    /**
     * in some cases, call should be performed anonymously. In such cases, this
     * property keeps display name used for the call.
     */
    private String m_anonymousDisplayName;

    /**
     * this property represents version of the applet. Version number is
     * initialized in readManifest method called upon init of the applet and it
     * corresponds to version specified in the manifest file of the project.
     */
    private String m_version;

    /**
     * reporter object which is specified by Webmail part of application. It is
     * used for reporting various events to the Webmail part of application. Such
     * events may be for instance registering user and unregistering user when
     * login method is called. Or reporting call is established or hanged up, or
     * there is an incoming call or so. It is created in readParams method.
     */
    private Reporter m_reporter;

    /**
     * in order to execute JavaScript code in the browser, this object needs to be
     * instantiated. Then when is necessary to execute JavaScript, you can use it.
     */
    private JavaScriptOperator m_javaScriptOperator;

    /**
     * string representing code where actual initialization of reporter object
     * will take place. This code may be specified from Webmail part of the
     * application via initcode parameter of the applet.
     */
    private String m_initCode;

    /**
     * if the property is set to true, our UA executes ringtone or busy tone sounds.
     * Value of this property is set in the readParams method.
     */
    private boolean m_playSounds;

    /**
     * registration period in seconds.
     */
    private int m_registrationPeriod;

    /**
     * timer responsible for periodic registration refresh. The value of
     * registration period is the value of this timer.
     */
    private Timer m_registrationTimer;

    /**
     * timer which is responsible for sending keep alive messages to outbound
     * proxy for the time when UA is registered.
     */
    private Timer m_keepAliveTimer;

    /**
     * indicates current state of the UA regarding how registration is
     * performed. See SessionRegistrationState enum for more details.
     */
    private SessionRegistrationState m_registrationStatus;

    /**
     * indicates current state of the UA regarding calls. See SessionCallState
     * enum for more details.
     */
    private SessionCallState m_callStatus;

    /**
     * event containing information about incoming call. This object keeps
     * information about person who set up the call, SDP data and so on.
     */
    private IncomingCallEvent m_incEvt;

    /**
     * SDP generated by the local media manager and sent to the remote party.
     */
    private String m_sentSdp;

    /**
     * true if the current call is a transferred (referred) call, which uses
     * the refer media manager.
     */
    private boolean m_referredCall;

    /**
     * This boolean is set in 'readParams' method; true if the call is made
     * without registration.
     */
    private boolean m_isAnonymousCall;

    /**
     * helper object which controls Mikogo service.
     */
    private MikogoAppletDownload m_mikogo = new MikogoAppletDownload();

    /**
     * gets username used by the UA.
     *
     * @return anonymous username if it is set, otherwise username of currently
     *         logged in user.
     */
    public String getUsername() {
        String username;
        if (m_anonymousUsername != null) {
            username = m_anonymousUsername;
        } else {
            username = m_username;
        }
        return username;
    }

    /**
     * gets display name of currently logged in user.
     *
     * @return value of the display name of currently logged in user.
     */
    public String getDisplayName() {
        String displayName;
        if (m_anonymousDisplayName != null) {
            displayName = m_anonymousDisplayName;
        } else {
            displayName = m_displayName;
        }
        return displayName;
    }

    /**
     * called in order to obtain password when authentication is performed.
     *
     * @return value of the password property if it is set. Otherwise null is
     *         returned.
     */
    public String getPassword() {
        return m_password;
    }

    /**
     * gets value of the applet's version.
     *
     * @return version number of the applet.
     */
    public String getVersion() {
        return m_version;
    }

    /**
     * simple getter returning participant data available in the applet in
     * presented format.
     *
     * @return value of the participant data property.
     */
    public String getParticipantData() {
        return m_participantData;
    }

    /**
     * simple getter used in order to find out registrar.
     *
     * @return registrar to which REGISTER request is supposed be sent.
     */
    public String getRegistrar() {
        return m_registrar;
    }

    /**
     * Registration period getter method.
     *
     * @return value of registration period property.
     */
    public int getRegistrationPeriod() {
        return m_registrationPeriod;
    }

    /**
     * gets host of the UA, in other words IP address of the host where the
     * application is running.
     *
     * @return this UA's host.
     */
    public String getHost() {
        return m_host;
    }

    /**
     * gets the applet instance.
     *
     * @return the applet which was initialized last.
     */
    public static Controller getInstance() {
        return m_instance;
    }

    /**
     * video is not used by this applet.
     *
     * @return false.
     */
    public boolean isVideoTransmissionEnabled() {
        return false;
    }

    /**
     * video is not used by this applet.
     *
     * @return false.
     */
    public boolean isVideoReceivingEnabled() {
        return false;
    }

    /**
     * initialization function automatically executed by the browser when a page
     * containing our applet is loaded. Sets up logging mechanism, reads the
     * manifest, obtains the window object and reads code from initcode parameter.
     * It sets applet's size to be 1x1 pixels.
     */
    public void init() {
        m_instance = this;
        Locale.setDefault(new Locale("en"));
        setLogProperties();
        tieSystemOutAndErrToLog();
        m_log.doLog("init::Logging mechanism set");
        readManifest(getClassPath());
        m_log.doLog("init::Getting javascript window handle");
        m_javaScriptOperator = new JavaScriptOperator(JSObject.getWindow(this), getParameter(INIT_OBJECT_PARAM));
        m_initCode = getParameter(INIT_CODE_PARAM);
        m_log.doLog(String.format("InitCode is %s", m_initCode.toString()));
        setSize(1, 1);
        m_callStatus = SessionCallState.NO_CALL;
        m_audioPort = 0;
    }

    /**
     * composes path to the class file of this class. The real main purpose of
     * this method is to find to which jar file this class file belongs.
     *
     * @return path to the class file of this class.
     */
    private String getClassPath() {
        Class<? extends Controller> clazz = getClass();
        String className = clazz.getSimpleName() + ".class";
        String classPath = clazz.getResource(className).toString();
        return classPath;
    }

    /**
     * sets file logging mechanism. Method is only for test purposes, it isn't
     * called.
     */
    @SuppressWarnings("unused")
    private void setFileLogProperties() {
        Properties props = new Properties();
        props.setProperty("log4j.rootLogger", "DEBUG, rollingFile");
        props.setProperty("log4j.appender.rollingFile", "org.apache.log4j.RollingFileAppender");
        props.setProperty("log4j.appender.rollingFile.File", "c:/temp/mylog.log");
        props.setProperty("log4j.appender.rollingFile.MaxFileSize", "2MB");
        props.setProperty("log4j.appender.rollingFile.MaxBackupIndex", "2");
        props.setProperty("log4j.appender.rollingFile.layout", "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.rollingFile.layout.ConversionPattern", "[%d{ABSOLUTE}] %p [%t] %c - %m%n");
        PropertyConfigurator.configure(props);
    }

    /**
     * configures log4j to log events occurring in the application to the
     * console.
     */
    private void setLogProperties() {
        Properties props = new Properties();
        props.setProperty("log4j.rootLogger", "DEBUG, stdout");
        props.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.stdout.layout.ConversionPattern", "[%d{ABSOLUTE}] %p [%t] %c - %m%n");
        PropertyConfigurator.configure(props);
    }

    /**
     * in order to write print messages to log, it is possible to redirect System.out
     * and System.err to custom proxy.
     */
    private static void tieSystemOutAndErrToLog() {
        System.setOut(createLoggingProxy(System.out));
        System.setErr(createLoggingProxy(System.err));
    }

    /**
     * returns print stream which will receive all the data sent to it.
     *
     * @param realPrintStream print stream created by the system.
     * @return custom print stream tied to system's print stream.
     */
    private static PrintStream createLoggingProxy(final PrintStream realPrintStream) {
        return new PrintStream(realPrintStream) {

            @Override
            public void print(final String string) {
                realPrintStream.print(string);
                m_log.doLog(string);
            }
        };
    }

    /**
     * reads manifest file inside JAR file of the applet.
     *
     * @param classPath path to where applet's class file is located.
     * @return value defining if manifest file was found and information
     *         regarding version was contained there.
     */
    private boolean readManifest(String classPath) {
        boolean manifestRead = false;
        if (classPath.startsWith("jar")) {
            m_log.doLog("Path to the JAR file: " + classPath.substring(0, classPath.lastIndexOf("!")));
            String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 2) + "META-INF/MANIFEST.MF";
            try (InputStream stream = new URL(manifestPath).openStream()) {
                Manifest manifest = new Manifest(stream);
                Attributes attributes = manifest.getMainAttributes();
                String impVendor = attributes.getValue("Implementation-Vendor");
                String impTitle = attributes.getValue("Implementation-Title");
                String impVersion = attributes.getValue("Implementation-Version");
                m_log.doLog(String.format("Vendor: %s, Name: %s, Version: %s", impVendor, impTitle, impVersion));
                m_version = impVersion;
                manifestRead = true;
            } catch (IOException ex) {
                m_log.doLog(String.format("Error while reading manifest file: %s", ex.getMessage()));
            }
        }
        return manifestRead;
    }

    /**
     * method called automatically by the browser after call to the init method when
     * a page with this applet is loaded. It executes our JavaScript code which
     * in turn creates the reporter object for SIP events reporting.
     */
    public void start() {
        m_log.doLog("Starting applet - executing JAVA script code");
        if (!m_javaScriptOperator.executeJavaScript(m_initCode)) {
            m_log.doLog("Fatal error of executing init code");
        }
        m_log.doLog("Applet started - executing ended");
    }

    /**
     * this code is automatically executed by the browser when the applet is
     * stopped. It only logs the event.
     */
    public void stop() {
        m_log.doLog("Applet stopped");
    }

    /**
     * code automatically executed when the applet is destroyed. Method instructs
     * UA to perform necessary resource cleaning, such as stop media manager,
     * stop all timers and so on.
     */
    public void destroy() {
        m_log.doLog("Applet is destroyed");
        atExit();
    }

    /**
     * reads registration parameters passed to the applet, using the default
     * SIP port.
     *
     * @param server        address of outbound proxy server.
     * @param address       address of user specified by url anchor given to webmail
     *                      client.
     * @param password      password given by user in webmail interface.
     * @param expires       registration time-span.
     * @param playSounds    value indicating if sounds are enabled.
     * @param object        callback object to report events.
     * @param method        callback method to report events.
     * @return "true" if the application was started, "false" otherwise.
     */
    public String readParams(String server, String address, String password,
                             int expires, boolean playSounds,
                             String object, String method) {
        return readParams(server, DEFAULT_SIP_PORT, address, password, expires, playSounds,
                object, method, "");
    }

    /**
     * reads registration parameters passed to the applet.
     *
     * @param server          address of outbound proxy server.
     * @param sipPort         port number of outbound proxy server.
     * @param address         address of user given by anchor specified in URL.
     * @param password        password given by user in webmail interface.
     * @param expires         registration time-span.
     * @param playSounds      value indicating if there should be executed ring
     *                        tone or busy sound.
     * @param object          callback object to report the events.
     * @param method          callback method to report the events.
     * @param participantData participant data.
     * @return "true" if the application was started, "false" otherwise.
     */
    public String readParams(String server, int sipPort, String address, String password,
                             int expires, boolean playSounds, String object, String method,
                             String participantData) {
        return readParams(server, sipPort, address, password, expires, playSounds, object, method,
                participantData, false);
    }

    /**
     * reads call parameters passed to the applet for an anonymous single call,
     * using the default SIP port.
     *
     * @param server          address of outbound proxy server.
     * @param address         address of user given by anchor specified in URL.
     * @param playSounds      value indicating if sounds paying are enabled.
     * @param object          callback object to report events.
     * @param method          callback method to report events.
     * @return "true" if the application was started, "false" otherwise.
     */
    public String readParamsForSingleCall(String server, String address,
                                          boolean playSounds, String object, String method) {
        return readParamsForSingleCall(server, DEFAULT_SIP_PORT, address, playSounds,
                object, method, "");
    }

    /**
     * reads call parameters passed to the applet for an anonymous single call.
     *
     * @param server          address of outbound proxy server.
     * @param sipPort         port number of outbound proxy server.
     * @param address         address of user given by anchor specified in URL.
     * @param playSounds      value indicating if there should be executed
     *                        ringtone or busy sound.
     * @param object          callback object to report the events.
     * @param method          callback method to report the events.
     * @param participantData participant data.
     * @return "true" if the application was started, "false" otherwise.
     */
    public String readParamsForSingleCall(String server, int sipPort, String address,
                                          boolean playSounds, String object, String method,
                                          String participantData) {

        return readParams(server, sipPort, address, null, -1, playSounds, object, method,
                participantData, true);
    }

    /**
     * reads registration parameters passed to the applet.
     *
     * @param server          address of outbound proxy server.
     * @param sipPort         port number of outbound proxy server.
     * @param address         address of user given by anchor specified in URL.
     * @param password        password given by user in webmail interface.
     * @param expires         registration time-span.
     * @param playSounds      value indicating if there should be executed
     *                        ringtone or busy sound.
     * @param object          callback object to report the events.
     * @param method          callback method to report the events.
     * @param participantData participant data.
     * @param isAnonymousCall value indicating if there is an anonymous call set.
     * @return "true" if the application was started, "false" otherwise.
     */
    private String readParams(String server, int sipPort, String address, String password,
                              int expires, boolean playSounds, String object, String method,
                              String participantData, boolean isAnonymousCall) {

        m_log.doLog(String.format("Initializing call parameters, %s, %s, %d",
                server, address, sipPort));

        m_isAnonymousCall = isAnonymousCall;

        if (!isAnonymousCall) {
            m_password = password;
            m_registrationPeriod = expires;
        }

        m_playSounds = playSounds;
        m_outboundProxy = server.contains(":") ? server.substring(0, server.indexOf(":")) : server;
        m_sipPort = sipPort;
        m_participantData = participantData;
        m_host = findLocalIpAddress(m_outboundProxy);
        m_reporter = new Reporter(m_javaScriptOperator.extractCallbackObject(object), method);
        m_mikogo.initializeReporter(m_reporter);

        m_log.doLog(String.format("Outbound proxy: %s, host: %s", m_outboundProxy, m_host));
        return startApplication(address, sipPort, !isAnonymousCall) ? "true" : "false";
    }

    /**
     * sets registration parameters and sets username of currently logged in user.
     * This method assumes DEFAULT_SIP_PORT as port number of outbound proxy server.
     *
     * @param expires  expiry time of registration which is "refreshed" after each
     *                 expiry.
     * @param server   address of SIP server.
     * @param username username used for authentication.
     * @param password password used for authentication.
     * @return "true" if initialization was OK, otherwise "false".
     */
    public String login(int expires, String server, String username, String password) {
        return login(expires, server, DEFAULT_SIP_PORT, username, password);
    }

    /**
     * sets registration parameters and starts the application with registration.
     *
     * @param expires   expires interval in seconds.
     * @param server    address of SIP server.
     * @param sipPort   port number of outbound proxy server.
     * @param username  username this is username of currently logged in user.
     * @param password  password used for authentication.
     * @return "true" if initialization was OK, otherwise "false".
     */
    public String login(int expires, String server, int sipPort, String username, String password) {
        m_log.doLog("Controller: login");
        m_outboundProxy = server.contains(":") ? server.substring(0, server.indexOf(":")) : server;
        m_sipPort = sipPort;
        m_password = password;
        m_registrationPeriod = expires;
        m_log.doLog(String.format("Outbound proxy: %s", m_outboundProxy));
        return startApplication(username, sipPort, true) ? "true" : "false";
    }

    /**
     * parses username into email parts and, if the outbound proxy can be
     * contacted, starts the application.
     *
     * @param username username of currently logged in user.
     * @param sipPort  port of outbound proxy server.
     * @param register value indicating if user wants to register to the server
     *                 using this username.
     * @return true if username could be parsed and application could be started.
     */
    private boolean startApplication(String username, int sipPort, boolean register) {
        boolean started = false;

        m_log.doLog(String.format("Starting application: %s, %s", username, register));
        Email email = new Email(username);
        if (email.isValid()) {
            m_displayName = email.getDisplayName();
            m_registrar = email.getDomain();
            m_username = email.getEmailAddress();
            m_sipPort = sipPort;
            m_log.doLog(String.format("Username: %s, Display name: %s, Registrar: %s",
                    m_username, m_displayName, m_registrar));

            if (NetworkUtilities.testServer(m_outboundProxy)) {
                started = startApp(m_outboundProxy, sipPort, register);
            } else {
                m_log.doLog("Unable to contact proxy server");
            }
        } else {
            m_log.doLog(String.format("Unable to parse username %s", username));
        }
        return started;
    }

    /**
     * finds local IP address used for communication with the outbound proxy.
     *
     * @param outboundProxy address of proxy used for finding this UAs address.
     * @return found address, or 0.0.0.0 if it couldn't be found.
     */
    private String findLocalIpAddress(String outboundProxy) {
        String addr = "0.0.0.0";
        try {
            addr = NetworkUtilities.getLocalIPAddress(outboundProxy);
        } catch (Exception e) {
            m_log.doLog("Unable to find local IP address", e);
        }

        return addr;
    }

    /**
     * initializes all objects of this application and starts it. If registration
     * is requested, registration and keep alive timers are created.
     *
     * @param server address of SIP server.
     * @param sipPort port of SIP server.
     * @param register value indicating if user wants to register into a SIP server.
     * @return value testing if SIP manager and all other resources were correctly
     *         initialized.
     */
    private boolean startApp(String server, int sipPort, boolean register) {
        boolean started = true;
        m_log.doLog("Starting application");

        if (m_sipManager == null) {
            m_sipManager = new SipManager(this, server, sipPort);

            if (!m_sipManager.initialize()) {
                m_log.doLog("Unable to initialize application");
                return false;
            }
            m_log.doLog("Sip manager initialized");
        }

        m_presentityManager = m_sipManager.getPresentityManager();
        m_presentityManager.setLocalUser(m_username);
        m_presentityManager.setStatus("closed");
        m_presentityManager.setSubStatus("offline");
        m_presentityManager.setLocalIP(m_host);

        if (register) {
            if (m_registrationTimer != null) {//a login again replaces the timers of the one before
                m_registrationTimer.cancel();
            }
            if (m_keepAliveTimer != null) {
                m_keepAliveTimer.cancel();
            }
            m_registrationTimer = new Timer();
            setupRegistrationTimer();
            m_registrationStatus = SessionRegistrationState.REGISTRATION_IN_PROGRESS;
            m_keepAliveTimer = new Timer();
            setupKeepAliveTimer();
        }

        m_mediaManager = MediaManagerFactory.getInstance();
        processEvent(new InfoEvent("SIP services successfully started."));

        return started;
    }

    /**
     * forwards the authentication challenge to the reporter object so that
     * the authentication may be performed by the JavaScript part.
     *
     * @param authenticateHeader authenticate header contents.
     * @param method             method that is authenticated.
     * @param requestURI         requestURI that is authenticated.
     */
    public void authenticate(String authenticateHeader, String method, String requestURI) {
        m_log.doLog(String.format("SIP header content: %s", authenticateHeader));
        m_log.doLog(String.format("Method: %s", method));
        m_log.doLog(String.format("Request URI: %s", requestURI));
        m_reporter.authenticate(authenticateHeader, method, requestURI);
    }

    /**
     * this method is called from the JavaScript layer of the application with
     * the response obtained from webmail. If registration is in progress, the
     * SipManager's finishRegister method is called, otherwise the
     * finishAuthentication one.
     *
     * @param response the response from the webmail containing a response
     *                 parameter.
     */
    public void setResponse(String response) {
        m_log.doLog(String.format("Response from Webmail: %s", response));

        Matcher responseMatch = m_webmailResponsePattern.matcher(response);
        if (responseMatch.find()) {
            String webmailResponse = responseMatch.group(1);
            if (m_registrationStatus == SessionRegistrationState.REGISTRATION_IN_PROGRESS) {
                //when registering, we need to re-send the REGISTER message.
                m_log.doLog("finishing registration");
                m_sipManager.finishRegister(webmailResponse);
            } else {
                m_log.doLog("finishing proxy authentication");
                m_sipManager.finishAuthentication(webmailResponse);
            }
        } else {
            m_log.doLog("Invalid webmail response received");
        }
    }

    /**
     * makes a call to the given address. The video parameters are not used.
     *
     * @param to               address to which the user wants to make a call.
     * @param videoTransmitter not used.
     * @param videoReceiver    not used.
     * @return "true" if the call could be initialized, otherwise "false".
     */
    public String makeCall(String to, boolean videoTransmitter, boolean videoReceiver) {
        return initCall(to, m_mediaManager, false, false) ? "true" : "false";
    }

    /**
     * makes a call to a conference. If a password is set, the call uses a
     * temporary anonymous display name.
     *
     * @param to address of the conference.
     * @return "true" if the call could be initialized, otherwise "false".
     */
    public String makeConferenceCall(String to) {
        m_log.doLog(String.format("Calling conference number: %s", to));
        if (m_password != null) {
            m_anonymousUsername = m_username;
            m_anonymousDisplayName = "TemporaryAnonymous";
        }

        return initCall(to, m_mediaManager, true, false) ? "true" : "false";
    }

    /**
     * sends a private text message to the given conference participant via
     * SIP manager.
     *
     * @param message text message which is about to be sent to the desired conference
     *                participant.
     * @param participantId ID of the target participant in the current conference
     *                      call.
     */
    public void sendMessageToParticipant(String message, String participantId) {
        m_log.doLog(String.format("Sending message: %s to participant: %s",
                message, participantId));
        m_sipManager.sendMessage(m_to, this.getUsername(), this.getDisplayName(), getCallId(),
                participantId, message, true);
    }

    /**
     * sends a text message to all conference participants via SIP manager.
     *
     * @param message text of the text message which is about to be sent to all
     *                participants of current conference call.
     */
    public void sendMessageToConference(String message) {
        m_log.doLog(String.format("Sending message: %s", message));
        m_sipManager.sendMessage(m_to, this.getUsername(), this.getDisplayName(),
                getCallId(), message);
    }

    /**
     * initializes the media manager, generates SDP and creates the SIP session.
     * If anything fails, the call is ended.
     *
     * @param to address to which we want to call.
     * @param mediaManager media manager used for the call.
     * @param conferenceMode whether the call is a conference call.
     * @param referredCall whether the call is a transferred call.
     * @return true if the call was initialized.
     */
    private boolean initCall(String to, MediaManager mediaManager, boolean conferenceMode, boolean referredCall) {
        boolean initialized = false;
        m_to = to;
        m_referredCall = referredCall;
        String from = getUsername();
        m_log.doLog(String.format("makeCall, to: %s, from: %s", to, from));
        m_callStatus = SessionCallState.CALL_IN_PROGRESS;

        Out<Integer> audioPort = new Out<Integer>();
        if (initialized = initializeMediaManager(mediaManager, m_host, null, null, false, audioPort)) {
            m_audioPort = audioPort.get();
        } else {
            m_log.doLog("Unable to initialize media manager");
        }

        if (initialized) {
            try {
                m_sentSdp = mediaManager.generateSdp(to);
            } catch (IOException e) {
                m_log.doLog("Unable to generate SDP");
                initialized = false;
            }
        }

        if (initialized) {
            initialized = m_sipManager.createSession(to, m_sentSdp, conferenceMode);
        } else {
            m_log.doLog("Unable to create session");
        }

        if (!initialized) {
            endConferenceCall();
        }

        return initialized;
    }

    /**
     * starts a shared desktop meeting.
     *
     * @param mikogoParams parameters of the meeting.
     * @param stopperParams parameters for the stopper service.
     * @param otherParams other parameters.
     */
    public void mikogoStart(String[] mikogoParams, String[] stopperParams, String[] otherParams) {
        m_mikogo.startMeeting(mikogoParams, stopperParams, otherParams);
    }

    /**
     * stops the shared desktop meeting.
     */
    public void mikogoStop() {
        m_mikogo.stopMeeting();
    }


    /**
     * this method tests if meeting of the desktop sharing is still running
     * in this case a true value is returned. Otherwise if meeting was stopped,
     * false value is returned by this method.
     *
     * @return test value regarding the status of Mikogo service.
     *         True value is returned if meeting is still running
     *         otherwise false value is returned.
     */
    public boolean isMikogoRunning() {
        return m_mikogo.isMeetingRunning();
    }

    /**
     * alias to endConferenceCall method which can be called from JavaScript and
     * which in turn calls the original method.
     */
    public void endCall() {
        endConferenceCall();
    }

    /**
     * hangs up the current call. Method stops ring tone and media manager and
     * closes the SIP session if a call is running. It may be called also more
     * than once.
     */
    public void endConferenceCall() {
        m_log.doLog("Controller:: hangUp()");
        resetAnonymousCallValues();

        if (m_callStatus == SessionCallState.CALL_IN_PROGRESS) {//in case the call is running
            //we must stop ringtone
            if (m_playSounds) {//if stopping is allowed
                m_mediaManager.stopPlayingFile();
            }
        }

        m_log.doLog("Terminating media manager");
        try {
            m_mediaManager.stop();
        } catch (IOException e) {
            m_log.doLog("Cannot stop media manager", e);
        }

        m_log.doLog("Closing SIP session");
        if (m_callStatus == SessionCallState.CALLING || m_callStatus == SessionCallState.CALL_IN_PROGRESS) {
            m_callStatus = SessionCallState.NO_CALL;
            m_log.doLog("Call status updated to NO_CALL");
            m_sipManager.closeSession();
        }

        m_to = null;
        m_incEvt = null;
        m_log.doLog("Controller:: call hanged up");
    }

    /**
     * method responsible for call acceptance. If a call is pending, the media
     * manager is started and the acceptance is passed to the SIP manager. A
     * re-INVITE is accepted right away. A pending call whose media cannot start
     * is declined. The video parameters are not used.
     *
     * @param videoTransmitter not used.
     * @param videoReceiver     not used.
     * @return true if call could be accepted, false otherwise.
     */
    public boolean acceptCall(boolean videoTransmitter, boolean videoReceiver) {
        m_log.doLog("Controller:: acceptCall()");
        boolean callAccepted = false;

        if (m_callStatus == SessionCallState.CALL_PENDING) {//if the call is really pending ie. it hasn't been hanged up.
            m_log.doLog("Accepting call");
            m_callStatus = SessionCallState.CALLING;
            try {
                m_sentSdp = m_mediaManager.generateSdp(true);
                m_mediaManager.start();
                callAccepted = true;
                m_log.doLog("Call accepted");
            } catch (LineUnavailableException e) {
                m_log.doLog("No microphone");
            } catch (IOException e) {
                m_log.doLog("Media manager could not start", e);
            }
            if (!callAccepted) {//a call without media cannot be taken, so it is declined
                m_callStatus = SessionCallState.CALL_PENDING;
                declineCall();
            }
        } else if (m_callStatus == SessionCallState.REINVITE) {
            callAccepted = true;
        }

        if (callAccepted) {
            CallAcceptedEvent evt = new CallAcceptedEvent("User accepted the call.", this);
            evt.setSdpInfo(m_sentSdp);
            m_sipManager.processEvent(evt);
        }

        return callAccepted;
    }

    /**
     * this method is called by the client JavaScript code if the user wants
     * to decline the call. The method is automatically called also from the
     * controller itself when the media of a call being accepted cannot start.
     * Then that call is being rejected.
     */
    public void declineCall() {
        m_log.doLog("Controller:: declineCall()");
        if (m_callStatus == SessionCallState.CALL_PENDING) {//if the call is really pending ie. it hadn't been hanged up.
            m_log.doLog("call declined");
            m_callStatus = SessionCallState.NO_CALL;
            m_mediaManager.stopPlayingFile();
            m_sipManager.processEvent(new UserBusyEvent("User is busy.", this));
        }
    }

    /**
     * methods sends DTMF tone according to given key.
     *
     * @param key key of the DTMF tone specified by user.
     */
    public void sendDTMF(String key) {
        m_log.doLog("sending dtmf key: " + key);
        m_mediaManager.startDtmf(key);
        ThreadUtils.safeThreadSleep(350);
        m_mediaManager.stopDtmf();
        m_sipManager.sendSipInfoDtmf(key);
    }

    /**
     * logs user out. It marks him offline, stops keep alive and registration
     * timers, removes the binding and stops SIP services.
     */
    public void logout() {
        m_log.doLog("Controller:: logout()");

        m_presentityManager.setStatus("closed");
        m_presentityManager.setSubStatus("offline");

        if (m_keepAliveTimer != null) {
            m_keepAliveTimer.cancel();
        }
        if (m_registrationTimer != null) {
            m_registrationTimer.cancel();
        }
        if (m_sipManager != null) {
            m_sipManager.removeBinding();
        }
        if(m_reporter != null) {
            m_reporter.registrationEvent("", "offline");
        }
        m_log.doLog(String.format("User %s was logged out", m_username));
        if(m_sipManager != null) {
            m_presentityManager.destroy();
            m_sipManager.cleanUp();
            m_sipManager = null;
        }
        m_log.doLog("SIP services stopped");
    }

    /**
     * sends SUBSCRIBE message to SIP server for target user.
     *
     * @param address the address of the user for which we want to find status
     *                of.
     */
    public void sendSubscribe(String address) {
        m_log.doLog(String.format("Controller:: subscribe(\"%s\")", address));
        m_sipManager.sendSubscribe(address, DEFAULT_EXPIRES_TIME);
    }

    /**
     * Unsubscribes from given user. From the target user no longer receives
     * notifies regarding presence of the user.
     *
     * @param address the address from which we which to unsubscribe.
     */
    public void removeSubscription(String address) {
        m_log.doLog(String.format("Controller:: removeSubscription(\"%s\")", address));
        if (m_presentityManager.isNotifier(address)) {
            m_sipManager.sendSubscribe(address, 0);
        }
    }

    /**
     * When status of currently logged in user changes, this method is called.
     * It changes the status of the local user in the presentity manager.
     *
     * @param newStatus the new value of our status title.
     */
    public void statusChange(String newStatus) {
        m_log.doLog(String.format("Controller:: changeStatus(\"%s\")", newStatus));
        m_presentityManager.changeStatus("open", newStatus);
    }

    /**
     * sets volume of microphone. If there is no media manager, this is
     * simply ignored.
     *
     * @param volume microphone volume measured in percent, clamped to 0..100
     *               interval.
     */
    public void setVolume(int volume) {
        m_log.doLog(String.format("Controller:: setVolume(\"%d\")", volume));
        if (m_mediaManager != null) {
            if (volume > 100) {//if volume is bigger than 100, set it to 100.
                volume = 100;
            } else if (volume < 0) {//if volume smaller than 0, set to 0.
                volume = 0;
            }

            double ratio = (double) volume / 100;
            m_mediaManager.setMicrophoneVolume(ratio);
        }
    }

    /**
     * gets value of currently set up microphone volume.
     *
     * @return value of currently set up volume as percentage. -1 is returned
     *         if media manager is null, for example if media manager is already
     *         destroyed.
     */
    public int getVolume() {
        m_log.doLog("Controller:: getVolume()");
        if (m_mediaManager == null) {
            return -1;
        }
        return (int) Math.floor(m_mediaManager.getMicrophoneVolume() * 100);
    }

    /**
     * sets volume of media manager's speaker. If there is no media manager,
     * this is simply ignored.
     *
     * @param volume speaker volume to set as percentage, clamped to 0..100
     *               interval.
     */
    public void setSpeakerVolume(int volume) {
        m_log.doLog(String.format("Controller:: setSpeakerVolume(\"%d\")", volume));
        if (m_mediaManager != null) {
            if (volume > 100) {//if volume is bigger than 100, set it to 100.
                volume = 100;
            } else if (volume < 0) {//if volume smaller than 0, set to 0.
                volume = 0;
            }

            double ratio = (double) volume / 100;
            m_mediaManager.setSpeakerVolume(ratio);
        }
    }

    /**
     * gets value of currently set up speaker volume.
     *
     * @return value of currently set up volume as percentage. If there is no
     *         mediaManager, -1 is returned.
     */
    public int getSpeakerVolume() {
        m_log.doLog("Controller:: getSpeakerVolume()");

        if (m_mediaManager == null) {
            return -1;
        }
        return (int) Math.floor(m_mediaManager.getSpeakerVolume() * 100);
    }

    /**
     * Gets call ID of our current call.
     *
     * @return call ID of our current call.
     */
    public String getCallId() {
        return m_sipManager.getCallId();
    }

    /**
     * makes a transfer call to specified address using a separate media manager.
     *
     * @param to   the address to which we want to do the call.
     * @param refer not used.
     * @return "true" if the call could be initialized, otherwise "false".
     */
    public String makeCall(String to, boolean refer) {//this is made for refer call.
        m_log.doLog(String.format("Making call: to: %s from: %s", to, getUsername()));
        m_reporter.info(String.format("Transfering to %s", to));
        m_referMediaManager = MediaManagerFactory.getInstance(false);

        return initCall(to, m_referMediaManager, false, true) ? "true" : "false";
    }

    /**
     * sets the registration period.
     *
     * @param registrationPeriod the registration period value.
     */
    public void setRegistrationPeriod(int registrationPeriod) {
        m_registrationPeriod = registrationPeriod;
    }

    /**
     * gets registration status of this UA.
     *
     * @return value of registration status of the device.
     */
    public SessionRegistrationState getRegistrationStatus() {
        return m_registrationStatus;
    }

    /**
     * sets registration status of this UA.
     *
     * @param registrationStatus registration status designating current status
     *                           registration of the UA.
     */
    public void setRegistrationStatus(SessionRegistrationState registrationStatus) {
        m_registrationStatus = registrationStatus;
    }

    public boolean initializeMediaManager(MediaManager mediaManager, String ipAddress, boolean disableAudio, Out<Integer> audioPort) {
        return initializeMediaManager(mediaManager, ipAddress, null, null, disableAudio, audioPort);
    }

    /**
     * initializes the media manager on a randomly generated port. Up to 1000
     * ports are tried.
     *
     * @param mediaManager  media manager to initialize.
     * @param ipAddress     the value of IP address on which the media manager is
     *                      initialized.
     * @param encryptionKey encryption key, may be null.
     * @param encryptionAlg encryption algorithm, may be null.
     * @param disableAudio  value passed to the media manager to disable audio.
     * @param audioPort     receives the port used, or -1 on failure.
     * @return value of successfully initializing media manager. If the port
     *         number generation ends unsuccessfully, false is returned.
     */
    public boolean initializeMediaManager(MediaManager mediaManager, String ipAddress, String encryptionKey, String encryptionAlg,
                                          boolean disableAudio, Out<Integer> audioPort) {
        int newPort = -1;
        int attempt = 0;

        do {
            newPort = NetworkUtilities.generateRandomPortNumber();

            try {
                mediaManager.initialize(ipAddress, newPort, encryptionKey, encryptionAlg, disableAudio);
            } catch (IOException e) {
                m_log.doLog(String.format("Initialization fails: %s", e.getMessage()));
                newPort = -1;
            }

            attempt++;
        } while (newPort == -1 && attempt < 1000);

        audioPort.set(newPort);
        return newPort != -1;
    }

    /**
     * method called in order to report that call is incoming. A re-INVITE is
     * accepted right away, a call that replaces another one is accepted after
     * media setup, otherwise the call is reported to the UI, which may decide
     * whether to accept the call or not. If another call is running, the new
     * call is declined.
     *
     * @param evt contains information about call event.
     */
    public void processEvent(IncomingCallEvent evt) {
        m_log.doLog("Incoming call event");
        String eventFlag = evt.getFlag();
        if (eventFlag.equalsIgnoreCase("reinvite")) {
            m_callStatus = SessionCallState.REINVITE;
            acceptCall(false, false);
        } else {
            boolean replaces = eventFlag.equalsIgnoreCase("replaces");
            if (replaces || m_callStatus == SessionCallState.NO_CALL) {
                Out<Integer> audioPort = new Out<Integer>();
                if (!initializeMediaManager(m_mediaManager, m_host, null, null,
                        false, audioPort)) {
                    m_log.doLog("Cannot initialize MediaManager");
                    m_callStatus = SessionCallState.NO_CALL;
                    m_sipManager.processEvent(new CallDeclinedEvent("media", this));
                    m_reporter.callFinished("media_manager");
                    return;
                }
                m_audioPort = audioPort.get();

                try {
                    //apply the caller's SDP.
                    m_mediaManager.setRemoteSdpData(evt.getSdpInfo());
                } catch (ParseException e) {
                    m_log.doLog("No media formats in common, ending call", e);
                    m_callStatus = SessionCallState.NO_CALL;
                    m_sipManager.processEvent(new CallDeclinedEvent("media", this));
                    m_reporter.callFinished("format");
                    return;
                }

                m_incEvt = evt;
                m_callStatus = SessionCallState.CALL_PENDING;
                if (replaces) {//we don't need ringtone or anything because we are accepting immediately.
                    acceptCall(false, false);
                } else {
                    if (m_playSounds) {
                        try {
                            m_mediaManager.startPlayingFile("ring_tone.au");
                        } catch (IOException e) {
                            m_log.doLog("Cannot play ring tone", e);
                        }
                    }

                    m_reporter.incomingCall(evt.getFrom(), m_incEvt.getRemoteVideoPort() != 0 ? "true" : "false");
                }
            } else {//only the new call is refused; the one running or ringing goes on
                SessionCallState callStatus = m_callStatus;
                m_sipManager.processEvent(new UserBusyEvent("User is busy.", this));
                m_callStatus = callStatus;
            }
        }
    }

    /**
     * this method reports incoming MESSAGE into JavaScript part of the applet.
     * The message may be private or conference wide one. Text message is given
     * as messageText attribute of evt parameter.
     *
     * @param evt incoming message event containing information about the message
     *            and about the person who has sent the massage.
     */
    public void processEvent(IncomingMessageEvent evt) {
        if (evt.isPrivate()) {
            m_reporter.incomingParticipantMessage(evt.getParticipantId(), evt.getMessageText());
        } else {
            m_reporter.incomingConferenceMessage(evt.getParticipantId(), evt.getMessageText());
        }
    }

    /**
     * returns state of the applet in general. The value depends on states of
     * registration and call.
     *
     * @return "auth" during registration, a call state description during a
     *         call, otherwise the presence sub status.
     */
    public String getState() {
        String result;

        if (m_registrationStatus == SessionRegistrationState.REGISTRATION_IN_PROGRESS) {
            result = "auth";
        } else if (m_callStatus == SessionCallState.CALL_PENDING) {
            result = "Call pending";
        } else if (m_callStatus == SessionCallState.CALL_IN_PROGRESS) {
            result = "Call in progress";
        } else if (m_callStatus == SessionCallState.CALLING) {
            result = "Calling";
        } else {
            result = m_presentityManager.getSubStatus();
        }

        return result;
    }

    /**
     * Method that is called when the call is established. It starts media and
     * reports this event into JavaScript.
     *
     * @param evt call established event contains information about the SDP and
     *            from which UA it comes.
     */
    public void processEvent(CallEstablishedEvent evt) {
        m_log.doLog("Call established event");

        if (m_callStatus == SessionCallState.REINVITE) {
            m_callStatus = SessionCallState.CALLING;
            return;
        }

        m_callStatus = SessionCallState.CALLING;
        if (m_playSounds) {//if stopping is allowed
            m_mediaManager.stopPlayingFile();
            m_log.doLog("Ring tone stopped");
        }

        String initialized = "false";
        if(!m_referredCall) {//this is done in order to know if we call the refered party or some new party.
            if(evt.getInitializedBy().equals(this.getUsername())) {
                initialized = "true";
            }
        }

        MediaManager mediaManager;
        if (evt.getSdpInfo() != null) {
            //we may use m_mediaManager or referMediaManager in dependence on fact whether this is referred call or some another.
            if ((mediaManager = selectMediaManager()) != null) {
                try {
                    mediaManager.setRemoteSdpData(evt.getSdpInfo());
                    mediaManager.start();
                    m_reporter.callEstablished(evt.getFrom(), initialized, "RESULT_OK");
                    m_log.doLog("Call started");
                } catch (LineUnavailableException e) {
                    m_log.doLog("No microphone");
                    m_reporter.callEstablished(evt.getFrom(), "false", "RESULT_NOMICROPHONE");
                    endConferenceCall();
                } catch (ParseException e) {
                    m_log.doLog("No media formats in common, ending call", e);
                    m_reporter.callEstablished(evt.getFrom(), "false", "RESULT_MISSINGCODEC");
                    endConferenceCall();
                } catch (IOException e) {
                    m_log.doLog("Unable to start media manager", e);
                    m_reporter.callEstablished(evt.getFrom(), "false", "RESULT_MEDIACANNOTSTART");
                    endConferenceCall();
                }
            }
        }
        m_log.doLog("Call started");
    }

    /**
     * gets proper media manager according to state of the call.
     * @return media manager which should be chosen according to the state of the call.
     * It is either standard MediaManager or ReferMediaManager.
     */
    private MediaManager selectMediaManager() {
        MediaManager mediaManager = null;

        if (this.m_referredCall) {
            mediaManager = m_referMediaManager;
            try {
                m_mediaManager.stop();
            } catch (IOException e) {
                m_log.doLog("Unable to stop media manager", e);
                mediaManager = null;
            }
        } else {
            mediaManager = m_mediaManager;
        }

        return mediaManager;
    }

    /**
     * reports that user is busy. For a transferred call, the transfer failure
     * is reported and the refer media manager is stopped.
     *
     * @param evt user busy event containing information about the rejecting
     *            party.
     */
    public void processEvent(UserBusyEvent evt) {
        m_log.doLog("User busy event");
        resetAnonymousCallValues();
        if(this.m_referredCall) {
            m_reporter.info(String.format("Transfer to %s failed", evt.getAddress()));
            try {
                m_referMediaManager.stop();
                m_referMediaManager = null;
            } catch (IOException e) {
                m_log.doLog("Unable to stop refer media manager", e);
            }
            this.m_referredCall = false;
        } else {
            m_callStatus = SessionCallState.NO_CALL;

            if (!evt.getAddress().equalsIgnoreCase(getUsername())) {
                if (m_playSounds) {
                    try {
                        m_mediaManager.startPlayingFile("busy.au");
                    } catch (IOException e) {
                        m_log.doLog("cannot play busy tone", e);
                    }
                }
            }
            m_reporter.userBusy(evt.getAddress());
        }
    }

    /**
     * method called when call is actually finished. It stops the media manager,
     * logs packet statistics and calls callFinished method in Reporter object.
     *
     * @param evt call finished event containing information regarding reason
     *            of this call finish.
     */
    public void processEvent(CallFinishedEvent evt) {
        m_log.doLog("Call finished event");
        resetAnonymousCallValues();

        try {
            if(this.m_referredCall) {
                m_referMediaManager.stop();
                m_referMediaManager = null;
            } else {
                m_mediaManager.stop();
            }
        } catch (IOException e) {
            m_log.doLog("Could not stop media manager", e);
        }

        m_log.doLog(String.format("Packets received: %d", m_mediaManager.getPacketsReceived()));
        m_log.doLog(String.format("Packets sent: %d", m_mediaManager.getPacketsSent()));

        m_callStatus = SessionCallState.NO_CALL;
        m_incEvt = null;
        m_referredCall = false;
        m_reporter.callFinished(evt.getInfoMessage());
    }

    /**
     * processes call cancel. The ring tone is stopped and the cancel is
     * reported.
     *
     * @param evt call cancel event containing information about the event.
     */
    public void processEvent(CallCanceledEvent evt) {
        m_callStatus = SessionCallState.NO_CALL;
        resetAnonymousCallValues();

        if (m_playSounds) {
            m_mediaManager.stopPlayingFile();
        }
        m_reporter.callCanceled(evt.getInfoMessage());
    }

    /**
     * reports presence notification of a watched user via Reporter.
     *
     * @param evt the actual notification event containing status and address
     *            of the notifier.
     */
    public void processEvent(NotificationEvent evt) {
        m_reporter.notification(evt.getAddress(), evt.getStatus());
    }

    /**
     * processes result of a registration. Updates registration status and
     * presence, stops timers on failure, updates registration period and
     * reports the registration event.
     *
     * @param evt registration event containing information about registration.
     */
    public void processEvent(RegistrationEvent evt) {
        String eventState = evt.getState();
        if (eventState.equalsIgnoreCase("online")) {//login OK
            m_log.doLog("Registration successful");
            m_registrationStatus = SessionRegistrationState.REGISTRATION_OK;
            m_presentityManager.setStatus("open");
            m_presentityManager.setSubStatus("online");
            m_reporter.registrationEvent("", "online");
            if (evt.getExpires() != -1) {
                m_registrationPeriod = evt.getExpires();
                m_log.doLog(String.format("Registration period set to %d seconds",
                        evt.getExpires()));
            }
        } else if (eventState.equalsIgnoreCase("failed") ||
                eventState.equalsIgnoreCase("timeout")) {
            m_log.doLog("Registrationg failed");
            m_registrationStatus = SessionRegistrationState.REGISTRATION_FAILED;
            m_presentityManager.setStatus("closed");
            m_presentityManager.setSubStatus("offline");
            m_reporter.registrationEvent("", "offline");
            m_registrationTimer.cancel();
            m_keepAliveTimer.cancel();
        } else if (eventState.equalsIgnoreCase("offline")) {
            m_log.doLog("Deregistration was successful");
            m_registrationStatus = SessionRegistrationState.LOGGED_OUT;
            m_presentityManager.setStatus("closed");
            m_presentityManager.setSubStatus("offline");
            m_reporter.registrationEvent("", "offline");
        }

        ThreadUtils.safeThreadSleep(500);
        m_reporter.registrationEvent(evt.getRegistrar(), eventState);
    }

    /**
     * this method is automatically called when there is some request that timed
     * out. For this class the only request which is important for this method
     * is INVITE request. This request timing out actually means that we should
     * report that call has finished. So the call is regarded as timed out.
     *
     * @param evt operation timeout event containing information about the
     *            operation which has been timed out.
     */
    public void processEvent(OperationTimeoutEvent evt) {
        if (evt.getRequest().equals("INVITE")) {
            m_callStatus = SessionCallState.NO_CALL;
            resetAnonymousCallValues();
            m_reporter.callFinished(evt.getInfoMessage());
        }
    }

    /**
     * reports informational events into JavaScript code. This event may be
     * 180 Ringing or 100 Trying events happening during the call setup.
     *
     * @param evt information event containing information about informational
     *            event that has happened.
     */
    public void processEvent(InfoEvent evt) {
        String infoMessage = evt.getInfoMessage();

        if (infoMessage.equalsIgnoreCase("ringing")) {//if 180 RINGING arrives.
            if (m_playSounds) {//but it is enabled to play sounds.
                try {
                    m_mediaManager.startPlayingFile("ring_tone.au");
                } catch (IOException e) {
                    m_log.doLog("Cannot play ring tone", e);
                }
            }
        }

        if(!m_referredCall) {
            m_reporter.info(infoMessage);
        }
    }

    /**
     * method called via catch in order to safely handle exception.
     *
     * @param e         exception which needs to be processed by this application.
     * @param errorCode error code reported to the Webmail part.
     */
    public void processException(Exception e, Reporter.ErrorCode errorCode) {
        m_log.doLog(e.getMessage());
        endConferenceCall();
        m_reporter.error("unhandled_exception", errorCode);
    }

    /**
     * method called via catch by the media classes in order to safely handle
     * an exception of the running call.
     *
     * @param e exception which needs to be processed by this application.
     */
    public void processException(Exception e) {
        processException(e, Reporter.ErrorCode.Invite);
    }

    /**
     * video is not shown by this applet, so a received video stream is only
     * logged.
     *
     * @param evt event describing the received video stream.
     */
    public void processEvent(VideoStreamReceivedEvent evt) {
        m_log.doLog(String.format("Video stream received: %s", evt.getInfoMessage()));
    }

    /**
     * this task is executed when registration timer is activated. Task is
     * responsible for sending new registration request in order to keep
     * the UA being registered, and schedules itself again.
     */
    class RegistrationTimerTask extends TimerTask {
        public void run() {
            if (m_password != null) {
                m_log.doLog("Password has been set, performing normal registration");
                m_sipManager.register();
            } else {//perform authentication via JavaScript.
                m_log.doLog("Password hasn't been set, performing authentication via javascript");
                m_sipManager.initRegister();
            }

            // refresh after 90% of the registration period
            m_registrationTimer.schedule(new RegistrationTimerTask(),
                    new Date(System.currentTimeMillis() + m_registrationPeriod * 900));
        }
    }

    /**
     * schedules the registration timer task to run immediately.
     */
    private void setupRegistrationTimer() {
        m_log.doLog("setting up registration timer");
        m_registrationTimer.schedule(new RegistrationTimerTask(), 0);
    }

    /**
     * class representing method that is executed in order to send keep
     * alive messages to the server while the UA is registered.
     */
    class KeepAliveTimerTask extends TimerTask {
        public void run() {
            m_log.doLog("Sending keep alive message to server");
            m_sipManager.sendKeepAliveMessage();

            m_keepAliveTimer.schedule(new KeepAliveTimerTask(),
                    new Date(System.currentTimeMillis() + KEEP_ALIVE_INTERVAL * 1000));
        }
    }

    /**
     * method sets up the timer responsible for sending keep alive messages to
     * server.
     */
    private void setupKeepAliveTimer() {
        m_log.doLog("setting up keep alive timer");
        m_keepAliveTimer.schedule(new KeepAliveTimerTask(), KEEP_ALIVE_INTERVAL * 1000);
        m_log.doLog("keep alive timer set up and scheduled");
    }

    /**
     * resets the anonymous username and display name so that they aren't
     * applied later on.
     */
    private void resetAnonymousCallValues() {
        m_anonymousDisplayName = null;
        m_anonymousUsername = null;
    }

    /**
     * cleans up all resources of the application. This method is automatically
     * called when applet is destroyed.
     */
    private void atExit() {
        m_log.doLog("Beginning cleaning...");
        if (m_sipManager != null) {
            m_log.doLog("Removing SIP manager");
            m_sipManager.cleanUp();
            m_sipManager = null;
        }

        if (m_mediaManager != null) {//if the media manager has already been allocated.
            if (m_playSounds) {//if stopping is allowed
                m_mediaManager.stopPlayingAllFiles();
            }
        }

        if (m_registrationTimer != null) {
            m_registrationTimer.cancel();
            m_registrationTimer = null;
            m_log.doLog("Registration timer stopped.");
        }

        if (m_keepAliveTimer != null) {
            m_keepAliveTimer.cancel();
            m_keepAliveTimer = null;
            m_log.doLog("Keep alive timer stopped");
        }

        if (m_mediaManager != null) {
            m_log.doLog("removing media manager");
            try {
                m_mediaManager.stop();
            } catch (IOException e) {
                m_log.doLog("Could not stop media manager", e);
            }
            m_mediaManager = null;
        }

        if (m_presentityManager != null) {
            m_presentityManager.destroy();
            m_presentityManager = null;
        }

        m_log.doLog("Application terminated.");
    }
}
