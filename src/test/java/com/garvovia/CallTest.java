package com.garvovia;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramSocket;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** Calls between two applets registered on Kamailio; sipp plays a peer that lacks our codecs. */
public class CallTest {
    /**
     * Shared time limit for every await, so a missing event fails the test instead of hanging it.
     */
    private static final long T = PageProcess.TIMEOUT;
    /**
     * Anchored prefix of the log line that reports each call of the page's callback
     * page.cb.onEvent; the event name and its quoted arguments follow it.
     */
    private static final String EV = "^PAGE call page.cb.onEvent ";
    /**
     * Fields rather than locals, so close() still ends the pages when an assertion fails halfway;
     * a null field is a page the test never started.
     */
    private PageProcess a, b, c;

    @After
    public void close() {
        if (a != null) a.close();
        if (b != null) b.close();
        if (c != null) c.close();
    }

    /**
     * The sound flag is false only in the test of a page without a microphone.
     */
    private static PageProcess page(boolean sound, String user) throws Exception {
        return register(new PageProcess(sound, "initobject=page", "initcode=page.ready()"), user);
    }

    private static PageProcess register(PageProcess p, String user) {
        // The call must return "true", and registration is complete only once the page reports an
        // online RegistrationEvent for the domain.
        assertEquals("true", p.call("readParams \"127.0.0.1\" 5060 \"" + user + "@garvovia.test\" \"secret\" 120 true \"page.cb\" \"onEvent\" \"\""));
        p.await(EV + "\"RegistrationEvent\" \"garvovia.test\" \"online\"", T);
        return p;
    }

    /** carol calls dave; dave rings and gets IncomingCall. */
    private void ring() throws Exception {
        a = page(true, "carol");
        b = page(true, "dave");
        // The order matters: carol's page must get its Ringing info, and dave's page its
        // IncomingCall, before a test answers, cancels or declines.
        assertEquals("true", a.call("makeCall \"dave@garvovia.test\" false false"));
        b.await(EV + "\"IncomingCall\" \"carol@garvovia.test\" \"false\"", T);
        a.await(EV + "\"Info\" \"Ringing\"", T);
    }

    /** ring(), dave accepts: established at carol after Kamailio's 407 was answered in Java, ACK carried to dave. */
    private void establish() throws Exception {
        ring();
        assertEquals("true", b.call("acceptCall false false"));
        // "true" and RESULT_OK mean the caller's media started.
        a.await(EV + "\"CallEstablished\" \"dave@garvovia.test\" \"true\" \"RESULT_OK\"", T);
        a.await("- ACK sent$", T);
        b.await("- Received an ACK$", T);
        // a BYE while a Receiver's player still realizes hangs the SIP thread (left, reported)
        a.await("- Started playing received stream$", T);
        b.await("- Started playing received stream$", T);
    }

    private static int count(PageProcess p, String what) {
        // The line returned by await is searched again to pull out the number, so "Packets
        // received: 42" gives 42.
        Matcher m = Pattern.compile(what + ": (\\d+)").matcher(p.await(what + ": \\d+", T));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void answeredCallCarriesMediaBothWaysUntilBye() throws Exception {
        establish();
        a.await("- Playing ring_tone.au$", T);
        b.await("- Playing ring_tone.au$", T);
        a.call("endCall");
        a.await("- BYE request sent$", T);
        a.await(EV + "\"CallFinished\" \"hangup\"", T);
        b.await(EV + "\"CallFinished\" \"hangup\"", T);
        // Both pages must count packets in both directions, which shows that media flowed each way
        // before the BYE.
        for (PageProcess p : new PageProcess[] {a, b}) {
            assertTrue("packets received", count(p, "Packets received") > 0);
            assertTrue("packets sent", count(p, "Packets sent") > 0);
        }
    }

    @Test
    public void declinedCallIsBusyForTheCaller() throws Exception {
        ring();
        b.call("declineCall");
        // Declining reaches the caller as a 486 response, then a UserBusy event and the busy tone.
        a.await("- SIP/2.0 486 ", T);
        a.await(EV + "\"UserBusy\" \"dave@garvovia.test\"", T);
        a.await("- Playing busy.au$", T);
    }

    @Test
    public void hangingUpWhileRingingCancels() throws Exception {
        ring();
        a.call("endCall");
        // Ending the call before it is answered sends CANCEL, not BYE, and the callee reports
        // CallCanceled.
        a.await("- CANCEL request sent$", T);
        b.await(EV + "\"CallCanceled\"", T);
        a.await(EV + "\"CallFinished\" \"hangup\"", T);
    }

    @Test
    public void dtmfGoesAsInfoInTheDialog() throws Exception {
        establish();
        a.call("sendDTMF \"5\"");
        a.call("sendDTMF \"#\"");
        b.call("sendDTMF \"*\"");
        // in the dialog: addressed to the peer's Contact, not to its address of record
        for (String signal : new String[] {"5", "11"}) {
            a.await("- INFO sip:dave@127\\.0\\.0\\.1:\\d+", T);
            // The keys map to signal numbers: "5" gives 5 and "#" gives 11 here, and "*" gives 10
            // below. Each INFO must be sent before the next is awaited.
            a.await("^Signal=" + signal + "$", T);
            a.await("- SIP INFO sent$", T);
        }
        b.await("- INFO sip:carol@127\\.0\\.0\\.1:\\d+", T);
        b.await("^Signal=10$", T);
        b.await("- SIP INFO sent$", T);
        b.call("endCall"); // from the callee: its BYE carries the dialog's own headers
        b.await("- BYE request sent$", T);
        a.await(EV + "\"CallFinished\" \"hangup\"", T);
        b.await(EV + "\"CallFinished\" \"hangup\"", T);
    }

    @Test
    public void volumesAreClamped() throws Exception {
        a = new PageProcess("initobject=page", "initcode=page.ready()");
        assertEquals("-1", a.call("getVolume")); // no media manager before readParams
        register(a, "carol");
        // Out-of-range values are clamped to 0..100, so 150 reads back as 100 and -5 as 0.
        a.call("setVolume 150");
        assertEquals("100", a.call("getVolume"));
        a.call("setVolume -5");
        assertEquals("0", a.call("getVolume"));
        a.call("setSpeakerVolume 150");
        assertEquals("100", a.call("getSpeakerVolume"));
        a.call("setSpeakerVolume -5");
        assertEquals("0", a.call("getSpeakerVolume"));
    }

    @Test
    public void offerWithNoCommonPayloadIsRefusedWith488() throws Exception {
        b = page(true, "dave");
        // sipp sends its INVITE through the server to dave and exits with 0 only if its scenario
        // completes. Dave's page ends the call with reason "format".
        assertEquals(0, sipp("offer-pcma-only.xml", "-s", "dave", "127.0.0.1:5060"));
        b.await(EV + "\"CallFinished\" \"format\"", T);

        a = page(true, "carol");
        String peer = peerAddress();
        // Carol calls a sipp peer that answers on its own address, and finally kills that peer if
        // it is still running.
        Process uas = sippProcess("answer-488.xml", peer, 5060);
        try {
            assertEquals("true", a.call("makeCall \"peer@" + peer + "\" false false"));
            a.await(EV + "\"CallFinished\" \"format\"", T);
            assertEquals(0, waitFor(uas));
        } finally {
            uas.destroyForcibly();
        }
    }

    /** a peer that answers with G.723 only: JMF cannot realize an encoder, the call still goes on and ends */
    @Test
    public void answerWithUnencodablePayloadDoesNotHang() throws Exception {
        a = page(true, "carol");
        String peer = peerAddress();
        Process uas = sippProcess("answer-g723.xml", peer, 5060);
        try {
            assertEquals("true", a.call("makeCall \"peer@" + peer + "\" false false"));
            // The ACK shows that the call got past the answer despite its payload; the test then
            // only checks that the call still ends.
            a.await("- ACK sent$", T);
            a.call("endCall");
            a.await(EV + "\"CallFinished\"", T);
            assertEquals(0, waitFor(uas));
        } finally {
            uas.destroyForcibly();
        }
    }

    /**
     * A single call from another domain (Kamailio challenges no INVITE of it) rings a
     * peer, whose 401 to a MESSAGE out of any dialog goes to the page; the retry carries its digest.
     */
    @Test
    public void messageChallengedByThePeerIsAnsweredWithThePagesDigest() throws Exception {
        a = new PageProcess("initobject=page", "initcode=page.ready()");
        // A single call is set up without registering, so no RegistrationEvent is awaited before
        // makeCall.
        assertEquals("true", a.call("readParamsForSingleCall \"127.0.0.1\" 5060 \"sam@example.test\" false \"page.cb\" \"onEvent\" \"\""));
        String peer = peerAddress();
        Process uas = sippProcess("ring-message-401.xml", peer, 5060);
        try {
            assertEquals("true", a.call("makeCall \"peer@" + peer + "\" false false"));
            a.await(EV + "\"Info\" \"Ringing\"", T);
            a.call("sendMessageToConference \"hi\"");
            a.await(EV + "\"Authenticate\" \"Digest .*\" \"MESSAGE\" ", T);
            // The page answers the Authenticate event with setResponse. The sipp scenario then
            // exits with 0 only if its scenario completes.
            a.call("setResponse \"response=\\\"0123456789abcdef0123456789abcdef\\\"\"");
            assertEquals(0, waitFor(uas));
        } finally {
            uas.destroyForcibly();
        }
    }

    @Test
    public void withoutMicrophoneCallsReportIt() throws Exception {
        a = page(false, "carol");
        b = page(true, "dave");
        assertEquals("true", a.call("makeCall \"dave@garvovia.test\" false false"));
        b.await(EV + "\"IncomingCall\"", T);
        a.await(EV + "\"Info\" \"Ringing\"", T); // though no ring tone can play
        assertEquals("true", b.call("acceptCall false false"));
        // Without sound, carol's page reports the call as established but with "false" and
        // RESULT_NOMICROPHONE, and dave's side of the call then finishes with hangup.
        a.await(EV + "\"CallEstablished\" \"dave@garvovia.test\" \"false\" \"RESULT_NOMICROPHONE\"", T);
        b.await(EV + "\"CallFinished\" \"hangup\"", T);

        assertEquals("true", b.call("makeCall \"carol@garvovia.test\" false false"));
        a.await(EV + "\"IncomingCall\" \"dave@garvovia.test\"", T);
        b.await(EV + "\"Info\" \"Ringing\"", T);
        // Accepting returns "false" on the page without sound, and dave sees the call as declined.
        assertEquals("false", a.call("acceptCall false false"));
        b.await(EV + "\"UserBusy\" \"carol@garvovia.test\"", T); // declined, so carol takes the next call
        assertEquals("true", b.call("makeCall \"carol@garvovia.test\" false false"));
        a.await(EV + "\"IncomingCall\" \"dave@garvovia.test\"", T);
        b.await(EV + "\"Info\" \"Ringing\"", T);
        b.call("endCall");
        a.await(EV + "\"CallCanceled\"", T);
    }

    /** While carol calls and dave rings, erin calling either is refused and their call stays as it was. */
    @Test
    public void aCallWhileAnotherRingsIsRefusedAndTheOtherStays() throws Exception {
        ring();
        c = page(true, "erin");
        assertEquals("true", c.call("makeCall \"dave@garvovia.test\" false false"));
        c.await(EV + "\"UserBusy\" \"dave@garvovia.test\"", T);
        // Dave's page stays in its ringing state after refusing erin, and carol's below stays in
        // progress.
        assertEquals("Call pending", b.call("getState"));
        assertEquals("true", c.call("makeCall \"carol@garvovia.test\" false false"));
        c.await(EV + "\"UserBusy\" \"carol@garvovia.test\"", T);
        assertEquals("Call in progress", a.call("getState"));
        assertEquals("true", b.call("acceptCall false false")); // dave still answers carol's call
        a.await(EV + "\"CallEstablished\" \"dave@garvovia.test\" \"true\" \"RESULT_OK\"", T);
    }

    /** A loopback address of its own for a sipp peer on port 5060: the retry after the 407 drops a port. */
    private static String peerAddress() {
        return "127.0.3." + (2 + new java.util.Random().nextInt(250));
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes on return, so the port is
        // free but not reserved.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** sipp on scenario (src/test/resources) at ip:port; extra arguments after. */
    private static Process sippProcess(String scenario, String ip, int port, String... more) throws Exception {
        // -m 1 ends sipp after one call, and -timeout_error makes the 30 s limit a failure with a
        // nonzero exit. -mp sets its media port to another free port.
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList("sipp", "-sf",
                new File("src/test/resources", scenario).getPath(), "-i", ip, "-p", "" + port,
                "-mp", "" + freePort(), "-m", "1", "-nostdin", "-timeout", "30s", "-timeout_error"));
        cmd.addAll(java.util.Arrays.asList(more));
        // The output of each scenario goes to target/sipp-<scenario>.log.
        return new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File("target", "sipp-" + scenario + ".log")).start();
    }

    private static int sipp(String scenario, String... more) throws Exception {
        return waitFor(sippProcess(scenario, "127.0.0.1", freePort(), more));
    }

    private static int waitFor(Process p) throws Exception {
        // The 40 s wait exceeds sipp's own 30 s limit. A process still running is killed and
        // waited for, so exitValue does not throw.
        if (!p.waitFor(40, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        return p.exitValue();
    }
}
