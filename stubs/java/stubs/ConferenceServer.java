/*
 * Stand-in for the conference server (its maker's own product), reached through the
 * SIP server for users room*<n>: listens on 127.0.0.1:5070 UDP (first argument overrides the
 * port). INVITE gets 200 with an SDP (PCMU on 127.0.0.1:5072, where nothing is mixed) and
 * X-GarvoVia-Participant: <id>, a new id per call; BYE removes the participant; INFO is answered
 * and its DTMF signal printed; a MESSAGE from a participant (found by Call-ID) with a valid
 * X-GarvoVia-Message goes as a new MESSAGE, inside each receiver's conference dialog, to every
 * other participant of the room (to_id=*) or to the one named by to_id (is_private=1).
 * Prints one line per event, starting with "CONF ".
 */
package stubs;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.*;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import com.garvovia.shared.protocol.sip.headers.XGarvoViaMessage;

public class ConferenceServer implements SipListener {
    static final String HOST = "127.0.0.1";
    static final int RTP_PORT = 5072;

    static class Participant {
        String id, tag, room, callId, remoteTag;
        Address address, contact, roomAddress;
        List<String> routes = new ArrayList<>();
        long cseq;
    }

    final Map<String, Participant> byCallId = new LinkedHashMap<>();
    int nextId = 1;
    SipProvider provider;
    AddressFactory addresses;
    HeaderFactory headers;
    MessageFactory messages;

    static void print(String line) {
        System.out.println("CONF " + line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5070;
        org.apache.log4j.Logger.getRootLogger().addAppender(new org.apache.log4j.varia.NullAppender());
        // RTP and RTCP from the callers land here and are dropped
        new DatagramSocket(new InetSocketAddress(HOST, RTP_PORT));
        new DatagramSocket(new InetSocketAddress(HOST, RTP_PORT + 1));
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "conference");
        properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
        SipStack stack = factory.createSipStack(properties);
        ConferenceServer server = new ConferenceServer();
        server.addresses = factory.createAddressFactory();
        server.headers = factory.createHeaderFactory();
        server.messages = factory.createMessageFactory();
        server.provider = stack.createSipProvider(stack.createListeningPoint(HOST, port, "udp"));
        server.provider.addSipListener(server);
        stack.start();
        print("listening " + HOST + ":" + port);
    }

    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        if (method.equals(Request.ACK)) return;
        try {
            ServerTransaction transaction = event.getServerTransaction() != null
                    ? event.getServerTransaction() : provider.getNewServerTransaction(request);
            String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
            Response response = messages.createResponse(Response.OK, request);
            Participant participant;
            synchronized (this) {
                participant = byCallId.get(callId);
                if (method.equals(Request.INVITE) && participant == null) {
                    participant = join(request, callId);
                    byCallId.put(callId, participant);
                } else if (method.equals(Request.BYE) && participant != null) {
                    byCallId.remove(callId);
                    print("leave " + participant.id);
                }
            }
            if (method.equals(Request.INVITE)) {
                ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(participant.tag);
                response.addHeader(headers.createContactHeader(addresses.createAddress("sip:conference@" + HOST + ":"
                        + provider.getListeningPoint("udp").getPort())));
                response.addHeader(headers.createHeader("X-GarvoVia-Participant", participant.id));
                String sdp = "v=0\r\no=conference 1 1 IN IP4 " + HOST + "\r\ns=conference\r\nc=IN IP4 " + HOST
                        + "\r\nt=0 0\r\nm=audio " + RTP_PORT + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
                response.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
            }
            transaction.sendResponse(response);
            if (method.equals(Request.INFO)) {
                String body = request.getRawContent() == null ? "" : new String(request.getRawContent(), "UTF-8");
                Matcher signal = Pattern.compile("Signal=(\\S+)").matcher(body);
                print("dtmf " + (participant == null ? "?" : participant.id) + " " + (signal.find() ? signal.group(1) : "?"));
            } else if (method.equals(Request.MESSAGE)) {
                relay(request, participant);
            }
        } catch (Exception e) {
            print("error " + method + " " + e);
        }
    }

    private Participant join(Request invite, String callId) {
        Participant p = new Participant();
        p.id = String.valueOf(nextId++);
        p.tag = "conf" + p.id;
        p.callId = callId;
        FromHeader from = (FromHeader) invite.getHeader(FromHeader.NAME);
        p.address = from.getAddress();
        p.remoteTag = from.getTag();
        for (ListIterator<?> rr = invite.getHeaders(RecordRouteHeader.NAME); rr.hasNext(); ) {
            p.routes.add(((RecordRouteHeader) rr.next()).getAddress().toString());
        }
        p.roomAddress = ((ToHeader) invite.getHeader(ToHeader.NAME)).getAddress();
        ContactHeader contact = (ContactHeader) invite.getHeader(ContactHeader.NAME);
        p.contact = contact != null ? contact.getAddress() : p.address;
        String user = ((SipURI) invite.getRequestURI()).getUser();
        p.room = user.substring(user.lastIndexOf('*') + 1);
        Header data = invite.getHeader("X-GarvoVia-ParticipantData");
        print("join " + p.id + " room " + p.room + " from " + p.address.getURI() + " contact " + p.contact.getURI()
                + " data " + (data == null ? "-" : ((ExtensionHeader) data).getValue()));
        return p;
    }

    private void relay(Request message, Participant sender) throws Exception {
        Header header = message.getHeader(XGarvoViaMessage.NAME);
        XGarvoViaMessage garvovia = header == null ? null : new XGarvoViaMessage(header.toString().trim());
        if (sender == null || garvovia == null || !garvovia.isValid()) {
            print("message from " + (sender == null ? "?" : sender.id) + " delivered to nobody");
            return;
        }
        boolean toAll = garvovia.getToId().equals("*");
        List<Participant> targets = new ArrayList<>();
        synchronized (this) {
            for (Participant p : byCallId.values()) {
                if (p != sender && p.room.equals(sender.room) && (toAll || p.id.equals(garvovia.getToId()))) targets.add(p);
            }
        }
        for (Participant target : targets) {
            long cseq;
            synchronized (this) {
                cseq = ++target.cseq;
            }
            Request request = messages.createRequest(target.contact.getURI(), Request.MESSAGE,
                    headers.createCallIdHeader(target.callId), headers.createCSeqHeader(cseq, Request.MESSAGE),
                    headers.createFromHeader((Address) target.roomAddress.clone(), target.tag),
                    headers.createToHeader((Address) target.address.clone(), target.remoteTag),
                    Collections.singletonList(headers.createViaHeader(HOST, provider.getListeningPoint("udp").getPort(), "udp", null)),
                    headers.createMaxForwardsHeader(70));
            for (String route : target.routes) {
                request.addHeader(headers.createRouteHeader(addresses.createAddress(route)));
            }
            request.addHeader(headers.createHeader(XGarvoViaMessage.NAME,
                    "from_id=" + sender.id + ",to_id=" + (toAll ? "*" : target.id) + ",is_private=" + (toAll ? "0" : "1")));
            byte[] body = message.getRawContent() == null ? new byte[0] : message.getRawContent();
            request.setContent(body, headers.createContentTypeHeader("text", "plain"));
            provider.getNewClientTransaction(request).sendRequest();
            print("message from " + sender.id + " to " + target.id + (toAll ? " (room)" : " (private)"));
        }
        if (targets.isEmpty()) print("message from " + sender.id + " delivered to nobody");
    }

    public void processResponse(ResponseEvent event) { }
    public void processTimeout(TimeoutEvent event) { }
    public void processIOException(IOExceptionEvent event) { }
    public void processTransactionTerminated(TransactionTerminatedEvent event) { }
    public void processDialogTerminated(DialogTerminatedEvent event) { }
}
