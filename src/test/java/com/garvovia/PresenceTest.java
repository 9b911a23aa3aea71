package com.garvovia;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Presence: two applets on Kamailio, and a bare SIP watcher in this JVM. */
public class PresenceTest {
    private static final long T = PageProcess.TIMEOUT;
    private static final String ERIN = "erin@garvovia.test", FRED = "fred@garvovia.test";
    private static final String EVENT = "^PAGE call page\\.cb\\.onEvent ";

    private static PageProcess page() throws Exception {
        return new PageProcess("initobject=page", "initcode=page.ready()");
    }

    private static void register(PageProcess page, String user) {
        page.call("readParams \"127.0.0.1\" 5060 \"" + user + "\" \"secret\" 120 false \"page.cb\" \"onEvent\" \"\"");
        page.await(EVENT + "\"RegistrationEvent\" \"garvovia.test\" \"online\"", T);
    }

    private static String notification(String address, String status) {
        return EVENT + "\"Notification\" \"" + address + "\" \"" + Pattern.quote(status) + "\"$";
    }

    /** A SIP user agent of raw datagrams, From a domain other than garvovia.test, through Kamailio. */
    private static class Watcher implements AutoCloseable {
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final int port = socket.getLocalPort();
        final List<String> received = new ArrayList<>();
        int n;

        Watcher() throws Exception { socket.setSoTimeout((int) T); }

        /** A SUBSCRIBE; with expires null it has no Expires header. */
        void subscribe(String uri, String to, String event, String expires) throws Exception {
            n++;
            send("SUBSCRIBE " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port + ";rport;branch=z9hG4bK-w" + n
                    + System.nanoTime() + "\r\nMax-Forwards: 70\r\nFrom: <sip:watcher@example.test>;tag=w" + n
                    + "\r\nTo: <sip:" + to + ">\r\nCall-ID: w" + n + "-" + System.nanoTime() + "@127.0.0.1\r\nCSeq: 1 SUBSCRIBE\r\n"
                    + "Contact: <sip:watcher@127.0.0.1:" + port + ">\r\nEvent: " + event
                    + (expires != null ? "\r\nExpires: " + expires : "") + "\r\nContent-Length: 0\r\n\r\n");
        }

        /** Takes the first message received whose text matches regex (find); every NOTIFY is answered 200. */
        String receive(String regex) throws Exception {
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
            for (int k = 0; ; k++) {
                if (k == received.size()) {
                    DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        throw new AssertionError("the watcher got no message matching " + regex + ", only " + received);
                    }
                    String message = new String(packet.getData(), 0, packet.getLength(), UTF_8);
                    received.add(message);
                    if (message.startsWith("NOTIFY ")) {
                        StringBuilder ok = new StringBuilder("SIP/2.0 200 OK\r\n");
                        Matcher header = Pattern.compile("(?im)^(Via|From|To|Call-ID|CSeq):.*\r\n").matcher(message);
                        while (header.find()) ok.append(header.group());
                        send(ok.append("Content-Length: 0\r\n\r\n").toString());
                    }
                }
                if (pattern.matcher(received.get(k)).find()) return received.remove(k);
            }
        }

        void send(String message) throws Exception {
            byte[] bytes = message.getBytes(UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress("127.0.0.1", 5060)));
        }

        public void close() { socket.close(); }
    }

    /**
     * Erin watches Fred (200 and a NOTIFY of his current status), sees his new status
     * (with XML special characters, escaped in his PIDF and read back); a second watcher gets it too;
     * a SUBSCRIBE of another Event package is answered 489; Erin's unsubscribe ends in Fred's
     * terminated NOTIFY, after which his changes reach her no more; a SUBSCRIBE without Expires gets
     * the default period; an unknown user is offline.
     */
    @Test
    public void watcherSeesStatusChangesUntilUnsubscribedAndUnknownUserOffline() throws Exception {
        try (PageProcess erin = page(); PageProcess fred = page(); Watcher watcher = new Watcher()) {
            register(erin, ERIN);
            register(fred, FRED);
            // the watcher sends to Fred's contact: his address of record may still fork to the
            // contacts of earlier runs, which keep a 489 back until they time out (408)
            String contact = fred.await("^Contact: <sip:fred@127\\.0\\.0\\.1:", T).replaceAll(".*<(.*)>.*", "$1");

            erin.call("sendSubscribe \"" + FRED + "\"");
            erin.await("Notifier " + FRED + " added$", T);
            erin.await(notification(FRED, "online"), T);

            watcher.subscribe(contact, FRED, "dialog", "120");
            watcher.receive("^SIP/2\\.0 489 ");
            watcher.subscribe(contact, FRED, "presence", "120");
            watcher.receive("^SIP/2\\.0 200 ");
            watcher.receive("^NOTIFY .*<note>online</note>");

            String status = "Tom & <Jerry>";
            fred.call("statusChange \"" + status + "\"");
            erin.await(notification(FRED, status), T);
            watcher.receive("^NOTIFY .*<note>Tom &amp; &lt;Jerry&gt;</note>");

            erin.call("removeSubscription \"" + FRED + "\"");
            fred.await("Presence NOTIFY \\(terminated\\) sent to " + ERIN + "$", T);
            fred.await("Subscriber " + ERIN + " removed$", T);
            erin.await(EVENT + "\"Info\" \"Subscription by user " + FRED + " has been terminated\\.", T);
            erin.await("Notifier " + FRED + " removed$", T);
            fred.call("statusChange \"Busy\"");
            fred.await("notifying 1 subscribers$", T);
            watcher.receive("^NOTIFY .*<note>Busy</note>");
            watcher.subscribe(contact, FRED, "presence", null);
            watcher.receive("^SIP/2\\.0 200 .*\r\nExpires: 3600\r\n");
            watcher.receive("^NOTIFY .*<note>Busy</note>");

            erin.call("sendSubscribe \"nobody@garvovia.test\"");
            erin.await(notification("nobody@garvovia.test", "offline"), T);
        }
    }
}
