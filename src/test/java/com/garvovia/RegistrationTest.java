package com.garvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Start, registration and logout, driven as the webmail page drives the applet. */
public class RegistrationTest {
    private static final long T = PageProcess.TIMEOUT;
    private static final String SERVER = "\"127.0.0.1\" 5060 ";
    private static final String ONLINE = "\"RegistrationEvent\" \"garvovia.test\" \"online\"";

    private static PageProcess page() throws Exception {
        return new PageProcess("initobject=page", "initcode=page.ready()");
    }

    private static String md5(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, hash));
    }

    /** Start and destroy, start without registering, and the getters the page reads. */
    @Test
    public void startRunsInitCodeShowsVersionStartsSingleCallWithoutRegisteringAndDestroyCleansUp() throws Exception {
        String version;
        try (JarFile jar = new JarFile("target/softphone.jar")) {
            version = jar.getManifest().getMainAttributes().getValue("Implementation-Version");
        }
        assertNotNull(version);
        try (PageProcess page = page()) {
            page.await("^PAGE eval page \"page\\.ready\\(\\)\"$", T);
            page.await("^PAGE started$", T);
            // init leaves the JVM's security manager as it was: the JDK reports no call of setSecurityManager
            assertTrue(page.await("setSecurityManager|init::Logging mechanism set$", T).endsWith("init::Logging mechanism set"));
            assertEquals(version, page.call("getVersion"));

            assertEquals("true", page.call("readParamsForSingleCall " + SERVER
                    + "\"Alice Example <alice@garvovia.test>\" false \"page.cb\" \"onEvent\" \"room data\""));
            page.await("^PAGE call page.cb.onEvent \"Info\" \"SIP services successfully started\\.\"$", T);
            // a registering start says "auth" (then "online") from its return on
            assertEquals("offline", page.call("getState"));
            assertEquals("alice@garvovia.test", page.call("getUsername"));
            assertEquals("Alice Example", page.call("getDisplayName"));
            assertEquals("garvovia.test", page.call("getRegistrar"));
            assertEquals("127.0.0.1", page.call("getHost"));
            assertEquals("room data", page.call("getParticipantData"));
            assertNull(page.call("getCallId"));
            page.call("setRegistrationPeriod 300");
            assertEquals("300", page.call("getRegistrationPeriod"));

            page.send("destroy");
            page.await("Application terminated\\.$", T);
            page.await("^PAGE destroyed$", T);
        }
    }

    /** Login after the callback is set: 401, digest in Java, online; refreshed at 90%; keep-alive NOTIFY answered. */
    @Test
    public void loginRegistersRefreshesBeforeExpiryAndSendsKeepAlive() throws Exception {
        try (PageProcess page = page()) {
            page.call("readParamsForSingleCall " + SERVER + "\"amy@garvovia.test\" false \"page.cb\" \"onEvent\" \"\"");
            // 5 s asked for; the refresh at 4.5 s comes before the server's answer (min 60 s) resets the period
            assertEquals("true", page.call("login 5 " + SERVER + "\"amy@garvovia.test\" \"secret\""));
            page.await("- SIP/2\\.0 401 Unauthorized$", T);
            page.await("^Authorization: Digest ", T);
            page.await("^PAGE call page.cb.onEvent " + ONLINE, T);
            assertEquals("online", page.call("getState"));
            page.await("^PAGE call page.cb.onEvent " + ONLINE, T);
            page.await("Keep alive sent$", 2 * T);
            page.await("Successful response to NOTIFY request$", T);
        }
    }

    /** readParams without password: the page answers the Authenticate event through setResponse. */
    @Test
    public void readParamsWithoutPasswordLetsThePageComputeTheDigest() throws Exception {
        try (PageProcess page = page()) {
            assertEquals("true", page.call("readParams " + SERVER
                    + "\"anne@garvovia.test\" null 120 false \"page.phone\" \"handle\" \"\""));
            List<String> event = PageProcess.args(page.await("^PAGE call page.phone.handle \"Authenticate\" ", T));
            Matcher realm = Pattern.compile("realm=\"([^\"]*)\"").matcher(event.get(1));
            Matcher nonce = Pattern.compile("nonce=\"([^\"]*)\"").matcher(event.get(1));
            assertTrue(realm.find() && nonce.find());
            String digest = md5(md5("anne:" + realm.group(1) + ":secret") + ":" + nonce.group(1)
                    + ":" + md5("REGISTER:sip:garvovia.test"));
            page.call("setResponse \"response=\\\"" + digest + "\\\"\"");
            page.await("^PAGE call page.phone.handle " + ONLINE, T);
            assertEquals("online", page.call("getState"));
        }
    }

    /** readParams with a password, then logout: it deregisters, reports offline and stops SIP; login registers again. */
    @Test
    public void logoutDeregistersAndStopsSipThenLoginRegistersAgain() throws Exception {
        try (PageProcess page = page()) {
            assertEquals("true", page.call("readParams " + SERVER
                    + "\"alice@garvovia.test\" \"secret\" 120 false \"page.phone\" \"handle\" \"\""));
            String via = page.await("^Via: SIP/2\\.0/UDP 127\\.0\\.0\\.1:\\d+$", T);
            page.await("^PAGE call page.phone.handle " + ONLINE, T);

            page.call("logout");
            page.await("^Expires: 0$", T);
            page.await("^PAGE call page.phone.handle \"RegistrationEvent\" \"\" \"offline\"$", T);
            assertEquals("offline", page.call("getState"));
            // SIP stopped: its port is free again
            new DatagramSocket(Integer.parseInt(via.substring(via.lastIndexOf(':') + 1))).close();

            assertEquals("true", page.call("login 120 " + SERVER + "\"alice@garvovia.test\" \"secret\""));
            page.await("^PAGE call page.phone.handle " + ONLINE, T);
            assertEquals("online", page.call("getState"));
        }
    }

    /**
     * A login that is no address and a proxy that does not resolve give "false"; a wrong password
     * leaves the user offline; a REGISTER that a proxy never answers times out, and the page hears it.
     */
    @Test
    public void badAddressProxyOrPasswordDoNotRegister() throws Exception {
        try (PageProcess page = page()) {
            assertEquals("false", page.call("login 120 " + SERVER + "\"amy\" \"secret\""));
            assertEquals("false", page.call("login 120 \"no-such-host.invalid\" 5060 \"amy@garvovia.test\" \"secret\""));

            assertEquals("true", page.call("readParams " + SERVER
                    + "\"amy@garvovia.test\" \"wrong\" 120 false \"page.cb\" \"onEvent\" \"\""));
            page.await("Registration unauthorized$", T);
            assertEquals("offline", page.call("getState"));
        }
        int silent;
        try (DatagramSocket socket = new DatagramSocket(0)) {
            silent = socket.getLocalPort();
        }
        try (PageProcess page = page()) {
            assertEquals("true", page.call("readParams \"127.0.0.1\" " + silent
                    + " \"amy@garvovia.test\" \"secret\" 120 false \"page.cb\" \"onEvent\" \"\""));
            page.await("^PAGE call page.cb.onEvent \"RegistrationEvent\" \"garvovia.test\" \"timeout\"$", 2 * T);
            assertEquals("offline", page.call("getState"));
        }
    }
}
