/*
 * Drives the applet with SIP requests sent by an in-JVM JAIN-SIP peer, and checks the results
 * against the callback lines that pages driven through PageProcess print. Before each test a fresh
 * Peer is made and ivan's page registers; the transfer tests also start judy. call() sets up the
 * peer's call to A. After that, the Peer holds the dialog state (Call-ID, both tags, A's Contact,
 * routes) that inCall() reuses for REFER, re-INVITE and BYE. Each test alternates sends and
 * awaits: await() takes queued messages by key, and page output is matched by pattern.
 */
package com.garvovia;

import static org.junit.Assert.*;

import java.io.Closeable;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;
import org.junit.*;

/**
 * Requests no applet sends: REFER, re-INVITE, INVITE with Replaces, OPTIONS. A JAIN-SIP
 * peer in this JVM (sip:peer@example.test, not challenged by Kamailio) calls applet A (ivan)
 * through Kamailio, as another phone would; B (judy) is the transfer target.
 */
public class TransferTest {
    /**
     * Prefix of the patterns matched against a page's output for a page.cb.onEvent callback; the
     * first quoted argument after it is the event name.
     */
    private static final String EV = "^PAGE call page.cb.onEvent \"";
    private static final long T = PageProcess.TIMEOUT;
    private PageProcess a, b;
    private Peer peer;

    private static PageProcess page(String user) throws Exception {
        PageProcess p = new PageProcess("initobject=page", "initcode=page.ready()");
        assertEquals("true", p.call("readParams \"127.0.0.1\" 5060 \"" + user + "@garvovia.test\" \"secret\" 120 true \"page.cb\" \"onEvent\" \"\""));
        p.await(EV + "RegistrationEvent\" \"\\S+\" \"online\"", T);
        return p;
    }

    /**
     * A new Peer per test gives a fresh stack and empty dialog state; only ivan starts here, judy
     * only in the tests that need her.
     */
    @Before
    public void start() throws Exception {
        peer = new Peer();
        a = page("ivan");
    }

    @After
    public void close() {
        // A field stays null when setup failed partway, hence the checks.
        if (a != null) a.close();
        if (b != null) b.close();
        if (peer != null) peer.close();
    }

    /** The peer calls A, A answers; then A's Call-ID. */
    private String call() throws Exception {
        // This INVITE carries no Replaces, so send() records its Call-ID and From tag.
        // processResponse records A's tag, Contact and routes before it queues the 200, so they
        // are set once await returns.
        peer.send(peer.withSdp(peer.request("INVITE", "ivan@garvovia.test")));
        a.await(EV + "IncomingCall\" \"peer@example.test\"", T);
        assertEquals("true", a.call("acceptCall false false"));
        peer.await("200 INVITE");
        return peer.callId;
    }

    private Request refer(Request r) throws Exception {
        r.addHeader(peer.hf.createReferToHeader(peer.af.createAddress("sip:judy@garvovia.test")));
        return r;
    }

    /**
     * Decodes with the platform charset and trims surrounding whitespace such as a closing CRLF,
     * so a NOTIFY sipfrag compares as its bare status line.
     */
    private static String body(Message m) {
        return new String(m.getRawContent()).trim();
    }

    /** The peer hangs up the call A still holds (A answers only a BYE of its current call). */
    private void hangUp() throws Exception {
        // Uses the stored dialog, so it must follow call(); the awaits check both the SIP answer
        // and the page's report.
        peer.send(peer.inCall("BYE"));
        peer.await("200 BYE");
        a.await(EV + "CallFinished\" \"hangup\"", T);
    }

    @Test
    public void referInCallTransfersToTarget() throws Exception {
        b = page("judy");
        call();
        peer.send(refer(peer.inCall("REFER")));
        peer.await("202 REFER");
        // await takes messages per key in arrival order, so this first NOTIFY is the 100 Trying
        // one and the later await gets the 200 OK NOTIFY.
        assertEquals("SIP/2.0 100 Trying", body(peer.await("NOTIFY")));
        a.await(EV + "Info\" \"Transfering to judy@garvovia.test\"", T);
        b.await(EV + "IncomingCall\" \"ivan@garvovia.test\"", T);
        assertEquals("true", b.call("acceptCall false false"));
        a.await(EV + "CallEstablished\" \"judy@garvovia.test\" \"false\" \"RESULT_OK\"", T);
        assertEquals("SIP/2.0 200 OK", body(peer.await("NOTIFY")));
        // After the transfer completes, A ends its leg to the peer; processRequest answers that
        // BYE with 200.
        peer.await("BYE");
        // A-B ends with the pages: a hang-up this soon can stall in JMF while a player realizes
    }

    @Test
    public void referOutsideCallOrToBusyTargetLeavesCall() throws Exception {
        b = page("judy");
        call();
        // A new Call-ID and From tag make this REFER match no dialog of A, while its Request-URI
        // is A's Contact; 481 is the answer for an unknown call.
        Request outside = refer(peer.request("REFER", "ivan@garvovia.test"));
        outside.setRequestURI(peer.target);
        peer.send(outside);
        peer.await("481 REFER");

        peer.send(refer(peer.inCall("REFER")));
        peer.await("202 REFER");
        assertEquals("SIP/2.0 100 Trying", body(peer.await("NOTIFY")));
        // The pattern ends after the event name, so any caller matches.
        b.await(EV + "IncomingCall\"", T);
        b.call("declineCall");
        String failed = body(peer.await("NOTIFY"));
        // Only the 486 status is fixed; the reason phrase may vary.
        assertTrue(failed, failed.startsWith("SIP/2.0 486 "));
        a.await(EV + "Info\" \"Transfer to judy@garvovia.test failed\"", T);
        hangUp();
        // hangUp already took the "200 BYE" answer, so a remaining "BYE" key could only be a BYE
        // request from A, meaning A dropped the call after the failed transfer.
        assertFalse(peer.keys().contains("BYE"));
    }

    @Test
    public void reinviteAcceptedAndReplacesChecked() throws Exception {
        String callId = call();
        // A re-INVITE in the same dialog; processResponse ACKs its 200 with this CSeq and leaves
        // the stored dialog unchanged.
        peer.send(peer.withSdp(peer.inCall("INVITE")));
        Message ok = peer.await("200 INVITE");
        assertEquals("sdp", ((ContentTypeHeader) ok.getHeader(ContentTypeHeader.NAME)).getContentSubType());
        assertTrue(body(ok).contains("m=audio "));
        // a session refresh without SDP is answered with A's SDP as well
        peer.send(peer.inCall("INVITE"));
        assertTrue(body(peer.await("200 INVITE")).contains("m=audio "));

        // Replaces naming A's call with its tags swapped: no dialog of A
        Request replacing = peer.withSdp(peer.request("INVITE", "ivan@garvovia.test"));
        replacing.setRequestURI(peer.target);
        replacing.addHeader(peer.hf.createHeader("Replaces", callId + ";to-tag=" + peer.tag + ";from-tag=" + peer.remoteTag));
        peer.send(replacing);
        // The client transaction acknowledges this non-2xx answer itself; processResponse sends
        // ACKs only for 2xx on the peer's own Call-ID.
        peer.await("481 INVITE");
        // Replaces naming A's call rightly, but A sent no INVITE there to replace
        replacing = peer.withSdp(peer.request("INVITE", "ivan@garvovia.test"));
        replacing.setRequestURI(peer.target);
        replacing.addHeader(peer.hf.createHeader("Replaces", callId + ";to-tag=" + peer.remoteTag + ";from-tag=" + peer.tag));
        peer.send(replacing);
        peer.await("481 INVITE");
        // A's current call keeps the original Call-ID, so neither Replaces INVITE took it over.
        assertEquals(callId, a.call("getCallId"));
        hangUp();
    }

    @Test
    public void optionsAnswered() throws Exception {
        peer.send(peer.request("OPTIONS", "ivan@garvovia.test"));
        Message ok = peer.await("200 OPTIONS");
        List<String> allow = new ArrayList<>();
        // Allow may arrive as several headers with one method each, so all are collected;
        // containsAll still admits extra methods.
        for (ListIterator<?> i = ok.getHeaders(AllowHeader.NAME); i.hasNext(); ) allow.add(((AllowHeader) i.next()).getMethod());
        assertTrue(allow.toString(), allow.containsAll(Arrays.asList("INVITE", "ACK", "BYE", "CANCEL", "REFER", "OPTIONS", "NOTIFY")));
        assertEquals("sdp", ((AcceptHeader) ok.getHeader(AcceptHeader.NAME)).getContentSubType());
        assertEquals(Locale.ENGLISH, ((AcceptLanguageHeader) ok.getHeader(AcceptLanguageHeader.NAME)).getAcceptLanguage());
    }

    /**
     * Another phone on 127.0.0.1. It keeps its call's dialog itself (no automatic dialogs), so it
     * takes in-dialog requests in any order, answers each with 200, and ACKs each 2xx to INVITE.
     */
    static class Peer implements SipListener, Closeable {
        /**
         * Gives each Peer's stack its own name, since every test creates one in the same JVM.
         */
        private static final AtomicInteger STACKS = new AtomicInteger();
        final SipStack stack;
        final SipProvider provider;
        final AddressFactory af;
        final HeaderFactory hf;
        final MessageFactory mf;
        /**
         * Bound to a free loopback port only so the SDP offer can name it; RTP from A lands here
         * and is never read.
         */
        final DatagramSocket rtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        final int port;
        /**
         * Received messages in arrival order, guarded by the Peer's monitor; await nulls a taken
         * entry instead of removing it, so the other indexes stay put.
         */
        final List<Message> got = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        /**
         * callId and tag are set by send on the first plain INVITE; remoteTag, target and routes
         * are set by processResponse on that INVITE's first 2xx.
         */
        String callId, tag, remoteTag;
        URI target;
        List<RouteHeader> routes = new ArrayList<>();
        /**
         * The initial INVITE uses CSeq 1 from request(), and inCall pre-increments, so the first
         * in-dialog request gets 2.
         */
        long cseq = 1;

        Peer() throws Exception {
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            Properties p = new Properties();
            p.setProperty("javax.sip.STACK_NAME", "TransferTestPeer" + STACKS.incrementAndGet());
            // Every request goes first to Kamailio on 5060, whatever its Request-URI.
            p.setProperty("javax.sip.OUTBOUND_PROXY", "127.0.0.1:5060/UDP");
            // With dialog support off, the stack keeps no dialogs; inCall builds in-dialog
            // requests from the fields instead.
            p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
            // The NOTIFYs that follow a REFER match no subscription the stack knows, and this NIST
            // property passes them to processRequest instead of dropping them.
            p.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
            stack = factory.createSipStack(p);
            // The port is picked by briefly binding port 0, then released before the listening
            // point binds it.
            try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
                port = free.getLocalPort();
            }
            provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
            provider.addSipListener(this);
            af = factory.createAddressFactory();
            hf = factory.createHeaderFactory();
            mf = factory.createMessageFactory();
        }

        /** A request outside any dialog; an INVITE without Replaces starts the peer's call. */
        Request request(String method, String to) throws Exception {
            // The From tag is the current nanoTime in hex, a new one per request; the To has no
            // tag because no dialog exists yet.
            Address from = af.createAddress("sip:peer@example.test"), target = af.createAddress("sip:" + to);
            Request r = mf.createRequest(target.getURI(), method, provider.getNewCallId(), hf.createCSeqHeader(1L, method),
                    hf.createFromHeader(from, Long.toHexString(System.nanoTime())), hf.createToHeader(target, null),
                    Collections.singletonList(hf.createViaHeader("127.0.0.1", port, "udp", null)), hf.createMaxForwardsHeader(70));
            r.addHeader(hf.createContactHeader(af.createAddress("sip:peer@127.0.0.1:" + port)));
            return r;
        }

        /** A request in the peer's call (ACK: for the INVITE with CSeq seq). */
        Request inCall(String method, long... seq) throws Exception {
            // Starts from request() and turns it into a request of the call: A's Contact as
            // Request-URI, the stored Call-ID and tags, and the route set. call() must have
            // completed first.
            Request r = request(method, "ivan@garvovia.test");
            r.setRequestURI(target);
            r.setHeader(hf.createCallIdHeader(callId));
            // An ACK for a 2xx repeats its INVITE's CSeq number, hence the explicit seq; every
            // other call takes the next number.
            r.setHeader(hf.createCSeqHeader(seq.length > 0 ? seq[0] : ++cseq, method));
            ((FromHeader) r.getHeader(FromHeader.NAME)).setTag(tag);
            ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(remoteTag);
            // routes is already in sending order, reversed from Record-Route in processResponse.
            for (RouteHeader route : routes) r.addHeader(route);
            return r;
        }

        Request withSdp(Request r) throws Exception {
            String sdp = "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
                    + rtp.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
            r.setContent(sdp, hf.createContentTypeHeader("application", "sdp"));
            return r;
        }

        void send(Request r) throws Exception {
            // Only the first plain INVITE fixes the call; re-INVITEs repeat the same values, and
            // Replaces INVITEs belong to other Call-IDs.
            if (callId == null && r.getMethod().equals("INVITE") && r.getHeader("Replaces") == null) {
                callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
                tag = ((FromHeader) r.getHeader(FromHeader.NAME)).getTag();
            }
            provider.getNewClientTransaction(r).sendRequest();
        }

        /** Takes the first message keyed "METHOD" (a request) or "CODE METHOD" (a response). */
        synchronized Message await(String key) throws InterruptedException {
            long end = System.currentTimeMillis() + T;
            // Each call scans from index 0, so messages that arrived before the await are found
            // too; with two NOTIFYs queued, the first await("NOTIFY") takes index 0 and nulls it,
            // and the next skips it and returns index 1.
            for (int k = 0; ; k++) {
                while (k >= got.size()) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) fail("peer got no " + key + ", but " + keys());
                    // wait releases the monitor, so add() on the stack's thread can append and
                    // notify.
                    wait(left);
                }
                // set returns the element it replaces, so the message is taken and returned in one
                // step.
                if (got.get(k) != null && key(got.get(k)).equals(key)) return got.set(k, null);
            }
        }

        private static String key(Message m) {
            String method = ((CSeqHeader) m.getHeader(CSeqHeader.NAME)).getMethod();
            return m instanceof Request ? method : ((Response) m).getStatusCode() + " " + method;
        }

        /** The keys of the messages not taken. */
        synchronized List<String> keys() {
            List<String> keys = new ArrayList<>();
            for (Message m : got) if (m != null) keys.add(key(m));
            return keys;
        }

        private synchronized void add(Message m) {
            got.add(m);
            notifyAll();
        }

        public void processRequest(RequestEvent e) {
            Request r = e.getRequest();
            try {
                // Each request but ACK is answered 200, whatever its method; a retransmission
                // finds its server transaction already there and is not queued twice.
                if (!r.getMethod().equals("ACK")) provider.getNewServerTransaction(r).sendResponse(mf.createResponse(200, r));
            } catch (TransactionAlreadyExistsException x) {
                return; // a retransmission
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
            add(r);
        }

        public void processResponse(ResponseEvent e) {
            Response r = e.getResponse();
            CSeqHeader seq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
            String id = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
            // Only a 2xx to an INVITE of the peer's own call needs an ACK from here; other INVITE
            // answers are acknowledged by the transaction layer.
            if (id.equals(callId) && seq.getMethod().equals("INVITE") && r.getStatusCode() / 100 == 2) {
                try {
                    // Only the first 2xx sets up the dialog; the 200 to a re-INVITE leaves it as
                    // it is.
                    if (remoteTag == null) {
                        remoteTag = ((ToHeader) r.getHeader(ToHeader.NAME)).getTag();
                        target = ((ContactHeader) r.getHeader(ContactHeader.NAME)).getAddress().getURI();
                        for (ListIterator<?> i = r.getHeaders(RecordRouteHeader.NAME); i.hasNext(); ) {
                            // Inserting at 0 reverses the Record-Route order, as the caller's
                            // route set needs: Record-Route P1, P2 gives routes P2, P1.
                            routes.add(0, hf.createRouteHeader(((RecordRouteHeader) i.next()).getAddress()));
                        }
                    }
                    // Each such 2xx is ACKed, repeats included, since A resends its 200 until an
                    // ACK arrives; the ACK is sent without a transaction.
                    provider.sendRequest(inCall("ACK", seq.getSeqNumber()));
                } catch (Exception x) {
                    throw new IllegalStateException(x);
                }
            }
            // Keyed by Call-ID, CSeq header and status, so a repeated 200 is ACKed again but
            // queued once.
            if (seen.add(id + seq + r.getStatusCode())) add(r); // not a retransmission
        }

        public void processTimeout(TimeoutEvent e) {}
        public void processIOException(IOExceptionEvent e) {}
        public void processTransactionTerminated(TransactionTerminatedEvent e) {}
        public void processDialogTerminated(DialogTerminatedEvent e) {}

        public void close() {
            stack.stop();
            rtp.close();
        }
    }
}
