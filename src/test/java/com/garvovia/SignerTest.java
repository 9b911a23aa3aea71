package com.garvovia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.garvovia.security.iwsigner;
import java.io.*;
import java.nio.file.*;
import java.security.*;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** iwsigner, and the desktop-sharing meeting from the page. */
public class SignerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs iwsigner in this JVM (it ends without System.exit) and returns what it printed. */
    private static String iwsigner(String... args) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            iwsigner.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    private File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    /** A PKCS12 store with one RSA key made by the JDK's keytool; file signed by iwsigner -s. */
    private String sign(File file, String javaFile) throws Exception {
        File store = new File(tmp.getRoot(), "store.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Signer Test",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "pass123", "-keypass", "pass123")
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "keytool.log")).start();
        int status = keytool.waitFor();
        assertEquals(read(new File(tmp.getRoot(), "keytool.log")), 0, status);
        String path = file.getPath();
        return javaFile == null ? iwsigner("-s", path, store.getPath(), "pass123", path + ".sig", path + ".pub")
                : iwsigner("-s", path, store.getPath(), "pass123", path + ".sig", path + ".pub", javaFile);
    }

    @Test
    public void zipThenUnzipGivesTheFilesBack() throws Exception {
        File a = write("a.txt", "first file\n"), b = write("b.bin", "second\u0000file");
        String zip = new File(tmp.getRoot(), "pack.zip").getPath();
        iwsigner("-zip", zip, a.getPath(), b.getPath());
        File dir = new File(tmp.getRoot(), "out");
        iwsigner("-unzip", zip, dir.getPath());
        assertEquals(read(a), read(new File(dir, "a.txt")));
        assertEquals(read(b), read(new File(dir, "b.bin")));
    }

    @Test
    public void signWritesSignaturePublicKeyAndJavaConstant() throws Exception {
        File file = write("program.exe", "the program");
        File javaFile = new File(tmp.getRoot(), "Key.java");
        String printed = sign(file, javaFile.getPath());
        assertTrue(printed, printed.contains("Signature has been stored to"));

        byte[] pub = Files.readAllBytes(Paths.get(file.getPath() + ".pub"));
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(pub));
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(key);
        check.update(Files.readAllBytes(file.toPath()));
        assertTrue("the signature verifies with the written key",
                check.verify(Files.readAllBytes(Paths.get(file.getPath() + ".sig"))));

        String source = read(javaFile);
        assertTrue(source, source.contains("class Key ") && source.contains("String PubKey ="));
        StringBuilder constant = new StringBuilder();
        Matcher chunk = Pattern.compile("\"([^\"]*)\"").matcher(source.substring(source.indexOf("PubKey =")));
        while (chunk.find()) constant.append(chunk.group(1).replace("\\n", "\n"));
        assertArrayEquals("the constant is the key of file.pub", pub, Base64.getMimeDecoder().decode(constant.toString()));
    }

    @Test
    public void verifyTellsTrueOnlyForTheSignedFileAndItsKey() throws Exception {
        File file = write("program.exe", "the program");
        sign(file, null);
        String sig = file.getPath() + ".sig", pub = file.getPath() + ".pub";
        assertTrue(iwsigner("-v", file.getPath(), sig, pub).trim().endsWith("--->true"));

        Files.write(file.toPath(), "the program, changed".getBytes(UTF_8));
        assertTrue(iwsigner("-v", file.getPath(), sig, pub).trim().endsWith("--->false"));
        Files.write(file.toPath(), "the program".getBytes(UTF_8));
        assertTrue("the built-in key is not ours", iwsigner("-v", file.getPath(), sig).trim().endsWith("---> false"));
    }

    @Test
    public void wrongArgumentsPrintTheUsage() throws Exception {
        assertTrue(iwsigner("-v", "file").startsWith("Usage:"));
        assertTrue(iwsigner("-s", "file", "store.p12", "pass", "file.sig").startsWith("Usage:"));
        assertTrue(iwsigner("-v", "file", "file.sig", "file.pub", "extra").startsWith("Usage:"));
    }

    /** Asserts that the next meeting event or log line of the page holds part. */
    private static void next(PageProcess page, String part) {
        String line = page.await("Invalid meeting parameters|Starting the download|SIGNED by|Process started|MikogoStopped",
                PageProcess.TIMEOUT);
        assertTrue("expected " + part + " in: " + line, line.contains(part));
    }

    /** The pack is fetched and unzipped, and the built-in key refuses our signature. */
    @Test
    public void meetingSignedByAnotherKeyIsNotRun() throws Exception {
        File src = tmp.newFolder("src");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair ours = generator.generateKeyPair();
        File zip = new File(src, "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"meeting.exe", "stopper.exe"}) {
                byte[] program = ("#!/bin/sh\necho " + name + "\n").getBytes(UTF_8);
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(ours.getPrivate());
                signature.update(program);
                out.putNextEntry(new ZipEntry(name));
                out.write(program);
                out.putNextEntry(new ZipEntry(name.replace(".exe", "sig.dat")));
                out.write(signature.sign());
            }
        }
        Path temp = Paths.get(System.getProperty("java.io.tmpdir"));
        String dir = temp.relativize(tmp.getRoot().toPath()) + "/meeting";
        String url = zip.toURI().toString();
        String other = "[\"s1\",\"lara\",\"a\",\"b\"]";
        String good = "[\"" + url + "\",\"" + dir + "\",\"pack.zip\",\"" + zip.length() + "\"]";

        try (PageProcess page = new PageProcess("initobject=page", "initcode=page.ready()")) {
            assertEquals("true", page.call("readParamsForSingleCall \"127.0.0.1\" 5060 \"lara@garvovia.test\" false \"page.cb\" \"onEvent\" \"\""));
            // stopped while the pack still comes (through a fifo): the pack that comes after is not run
            File fifo = new File(src, "slow.zip");
            assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
            page.call("mikogoStart [\"" + fifo.toURI() + "\",\"" + dir + "2\",\"pack.zip\",\"" + zip.length() + "\"] [] " + other);
            next(page, "Starting the download: " + fifo.toURI());
            page.call("mikogoStop");
            next(page, "\"MikogoStopped\"");
            try (OutputStream out = new FileOutputStream(fifo)) {
                Files.copy(zip.toPath(), out);
            }
            page.await("Download completed$", PageProcess.TIMEOUT);
            Thread.sleep(1000); // a pack run after the stop would show in the next() below
            page.call("mikogoStart [\"" + url + "\",\"" + dir + "\",\"pack.zip\"] [] " + other);
            next(page, "meeting part");
            page.call("mikogoStart " + good + " [] [\"s1\",\"lara\",\"a\"]");
            next(page, "other part");
            assertEquals("false", page.call("isMikogoRunning"));

            page.call("mikogoStart " + good + " [] " + other);
            next(page, "Starting the download: " + url);
            File meeting = temp.resolve(dir).resolve("meeting.exe").toFile();
            next(page, "Cannot run: " + meeting.getPath() + ", NOT SIGNED");
            next(page, "\"MikogoStopped\"");
            assertTrue("pack unzipped", meeting.isFile() && new File(meeting.getParentFile(), "meetingsig.dat").isFile());
            assertEquals("false", page.call("isMikogoRunning"));

            page.call("mikogoStop");
            page.call("mikogoStart [] [] " + other);
            // a MikogoStopped from mikogoStop would come before the line this call logs
            next(page, "meeting part");
        }
    }
}
