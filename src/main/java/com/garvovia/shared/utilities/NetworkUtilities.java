package com.garvovia.shared.utilities;

import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Network helpers.
 */
public class NetworkUtilities {
    /**
     * lowest port handed out by generateRandomPortNumber.
     */
    private static final int MIN_PORT = 10000;

    /**
     * number of even ports handed out, from MIN_PORT on.
     */
    private static final int PORT_COUNT = 25000;

    /**
     * source of random port numbers.
     */
    private static final Random m_random = new Random();

    /**
     * tests whether the server's name resolves to an address.
     *
     * @param server name or address of the server.
     * @return true when the server's address is known.
     */
    public static boolean testServer(String server) {
        try {
            InetAddress.getByName(server);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * finds the local address this host uses to reach the proxy. A UDP
     * socket connected to the proxy sends nothing but is bound by the system
     * to the outgoing interface.
     *
     * @param proxy name or address of the proxy.
     * @return the local IP address.
     * @throws SocketException      when no route leads to the proxy.
     * @throws UnknownHostException when the proxy does not resolve.
     */
    public static String getLocalIPAddress(String proxy) throws SocketException, UnknownHostException {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.connect(new InetSocketAddress(InetAddress.getByName(proxy), 5060));
            return socket.getLocalAddress().getHostAddress();
        } finally {
            socket.close();
        }
    }

    /**
     * generates a random even port number, so that the next odd one is free
     * for RTCP.
     *
     * @return port number between 10000 and 59998.
     */
    public static int generateRandomPortNumber() {
        return MIN_PORT + 2 * m_random.nextInt(PORT_COUNT);
    }

    /**
     * URL-encodes the text; null stays null.
     *
     * @param text     text to encode.
     * @param encoding character encoding.
     * @return the encoded text.
     * @throws UnsupportedEncodingException for an unknown encoding.
     */
    public static String URLEncode(String text, String encoding) throws UnsupportedEncodingException {
        return text == null ? null : URLEncoder.encode(text, encoding);
    }
}
