package com.garvovia;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

import org.junit.Test;

/**
 * Conference calls and conference messages in room*123 of the conference
 * stand-in, whose output is read from the file named by property conference.log
 * (default target/conference.log).
 */
public class ConferenceTest {
    /**
     * Timeout in milliseconds for every await, poll and log search in this class.
     */
    static final long T = 30000;
    /**
     * Prefix of the page's callback lines, anchored with ^; tests that compare a whole returned
     * line drop the ^ with substring(1).
     */
    static final String EVENT = "^PAGE call page.cb.onEvent \"";

    /**
     * Returns a page only after its RegistrationEvent "online", so callers start registered. The
     * data argument is the participant data the conference later reports.
     */
    static PageProcess page(String user, String data) throws Exception {
        PageProcess page = new PageProcess("initobject=page", "initcode=page.ready()");
        page.await("^PAGE started", T);
        // user and data go between quotes as they are, so neither may hold a double quote.
        page.call("readParams \"127.0.0.1\" 5060 \"" + user + "\" \"secret\" 120 false \"page.cb\" \"onEvent\" \"" + data + "\"");
        page.await(EVENT + "RegistrationEvent\" .* \"online\"", T);
        return page;
    }

    /** Joins room 123 and returns the participant id of the 200, as the applet logs it. */
    static String join(PageProcess page) {
        assertEquals("true", page.call("makeConferenceCall \"room*123@garvovia.test\""));
        page.await(EVENT + "CallEstablished\" .* \"RESULT_OK\"", T);
        // Takes the digits of the first unclaimed "Participant header" line; "Participant header
        // X-GarvoVia-Participant: 42" gives "42".
        Matcher id = Pattern.compile("Participant header X-GarvoVia-Participant: *(\\d+)").matcher(page.await("Participant header", T));
        assertTrue(id.find());
        return id.group(1);
    }

    /**
     * Rereads the whole log every 200 ms until a line matches (find) or T passes, then fails.
     * Unlike await, it claims no lines, so one line can satisfy several calls.
     */
    static void conferenceLog(String regex) throws Exception {
        Path log = Paths.get(System.getProperty("conference.log", "target/conference.log"));
        Pattern pattern = Pattern.compile(regex);
        for (long end = System.currentTimeMillis() + T; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (Files.readAllLines(log).stream().anyMatch(l -> pattern.matcher(l).find())) return;
        }
        fail("no line " + regex + " in " + log);
    }

    @Test
    public void conferenceCall() throws Exception {
        try (PageProcess a = page("gina@garvovia.test", "Gina & co")) {
            String id = join(a);
            a.await("^X-GarvoVia-Conference: id=123$", T);
            // "Gina & co" arrives form-encoded: each space becomes + and & becomes %26.
            a.await("^X-GarvoVia-ParticipantData: data=Gina\\+%26\\+co$", T);
            a.call("sendDTMF \"1\"");
            // The conference logs DTMF with the participant id from join, e.g. "CONF dtmf 42 1".
            conferenceLog("^CONF dtmf " + id + " 1$");
            a.call("endConferenceCall");
            a.await(EVENT + "CallFinished\"", T);
            a.await("- Successfull response to a BYE request", T);
            conferenceLog("^CONF leave " + id + "$");
        }
    }

    @Test
    public void conferenceMessages() throws Exception {
        try (PageProcess a = page("gina@garvovia.test", "a"); PageProcess b = page("hank@garvovia.test", "b")) {
            // Each page gets its own participant id, used below to address private messages and to
            // check the sender of each event.
            String idA = join(a), idB = join(b);
            a.await("^Via: SIP/2.0/UDP [^;]*;rport=\\d+;", T); // the join's 200, through Kamailio
            a.call("sendMessageToConference \"hi\"");
            // The event names the sender by idA, and $ requires the text to end the line.
            b.await(EVENT + "IncomingConferenceMessage\" \"" + idA + "\" \"hi\"$", T);
            // the MESSAGE's Via names this host, so Kamailio adds no received= to it
            assertFalse(a.await("^Via: SIP/2.0/UDP [^;]*;rport=\\d+;", T).contains("received="));
            a.call("sendMessageToParticipant \"psst\" \"" + idB + "\"");
            b.await(EVENT + "IncomingParticipantMessage\" \"" + idA + "\" \"psst\"$", T);
            b.call("sendMessageToParticipant \"back\" \"" + idA + "\"");
            // A's first private message is B's answer: "psst" went to B alone
            assertEquals(EVENT.substring(1) + "IncomingParticipantMessage\" \"" + idB + "\" \"back\"",
                    a.await(EVENT + "IncomingParticipantMessage\"", T));
            a.call("endConferenceCall");
            b.call("endConferenceCall");
        }
    }

    /** A MESSAGE (here out of any dialog, through Kamailio) without a valid X-GarvoVia-Message: 200, no event. */
    @Test
    public void invalidMessageIsAnsweredAndDropped() throws Exception {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "conference-test");
        properties.setProperty("javax.sip.OUTBOUND_PROXY", "127.0.0.1:5060/udp");
        SipStack stack = factory.createSipStack(properties);
        int port;
        // Binding port 0 yields a free UDP port; the socket is closed so the stack can listen on
        // that port.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        // Holds final status codes; a timeout is queued as 408 so that poll gets a value instead
        // of waiting T.
        BlockingQueue<Integer> status = new LinkedBlockingQueue<>();
        try (PageProcess a = page("gina@garvovia.test", "a")) {
            SipProvider provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
            provider.addSipListener(new SipListener() {
                // Provisional responses are not queued, so poll waits for the final answer.
                public void processResponse(ResponseEvent e) { if (e.getResponse().getStatusCode() >= 200) status.add(e.getResponse().getStatusCode()); }
                public void processTimeout(TimeoutEvent e) { status.add(408); }
                public void processRequest(RequestEvent e) { }
                public void processIOException(IOExceptionEvent e) { }
                public void processTransactionTerminated(TransactionTerminatedEvent e) { }
                public void processDialogTerminated(DialogTerminatedEvent e) { }
            });
            AddressFactory addresses = factory.createAddressFactory();
            HeaderFactory headers = factory.createHeaderFactory();
            Address gina = addresses.createAddress("sip:gina@garvovia.test");
            long cseq = 1;
            // Three MESSAGEs: one without the header, one without is_private, and the last
            // complete one.
            for (String header : new String[] {null, "from_id=7,to_id=*", "from_id=7,to_id=*,is_private=0"}) {
                Request message = factory.createMessageFactory().createRequest(gina.getURI(), Request.MESSAGE, provider.getNewCallId(),
                        headers.createCSeqHeader(cseq++, Request.MESSAGE), headers.createFromHeader(addresses.createAddress("sip:hank@garvovia.test"), "t" + cseq),
                        headers.createToHeader(gina, null), Collections.singletonList(headers.createViaHeader("127.0.0.1", port, "udp", null)),
                        headers.createMaxForwardsHeader(70));
                if (header != null) message.addHeader(headers.createHeader("X-GarvoVia-Message", header));
                message.setContent(header == null ? "none" : header, headers.createContentTypeHeader("text", "plain"));
                provider.getNewClientTransaction(message).sendRequest();
                // The header text labels a failed assertion, showing which of the three messages
                // it was.
                assertEquals(header, Integer.valueOf(200), status.poll(T, TimeUnit.MILLISECONDS));
            }
            // the valid last one is the first delivered
            assertEquals(EVENT.substring(1) + "IncomingConferenceMessage\" \"7\" \"from_id=7,to_id=*,is_private=0\"",
                    a.await(EVENT + "(Incoming|Error)", T));
        } finally {
            // Stops the stack even when the page or an assertion fails.
            stack.stop();
        }
    }
}
