package com.garvovia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import stubs.Page;

/**
 * Drives one applet as the webmail page does: runs the browser page stand-in stubs.Page in a
 * child JVM (same java, --limit-modules java.se, this JVM's class path) with HOME in a temporary
 * folder holding stubs/asoundrc as .asoundrc, sends script calls and collects the output lines
 * (all of them also go to target/pages/page-N.log). Needs the services of stubs/with-services.sh
 * and a DISPLAY.
 */
public class PageProcess implements Closeable {
    public static final long TIMEOUT = 30000;
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final Pattern RESULT = Pattern.compile("^PAGE (return|error) ");

    private final Process process;
    private final Writer input;
    private final File home;
    private final File log;
    private final List<String> lines = new ArrayList<>();
    private final Set<Integer> taken = new HashSet<>();
    /** indexes in lines of the "PAGE return" and "PAGE error" lines, in order */
    private final List<Integer> results = new ArrayList<>();
    private int calls;
    private boolean ended;

    /** Starts the page with applet parameters name=value (initobject, initcode, code). */
    public PageProcess(String... params) throws IOException {
        this(true, params);
    }

    /** As above; with sound false HOME holds no .asoundrc (no audio devices). */
    public PageProcess(boolean sound, String... params) throws IOException {
        home = Files.createTempDirectory("page-home").toFile();
        if (sound) Files.copy(Paths.get("stubs", "asoundrc"), new File(home, ".asoundrc").toPath());
        File logs = new File("target", "pages");
        logs.mkdirs();
        log = new File(logs, "page-" + COUNT.incrementAndGet() + ".log");
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "--limit-modules", "java.se",
                "-cp", System.getProperty("java.class.path"), "stubs.Page"));
        command.addAll(Arrays.asList(params));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("HOME", home.getPath());
        process = builder.start();
        input = new OutputStreamWriter(process.getOutputStream(), UTF_8);
        Thread reader = new Thread(this::read, "page output " + log.getName());
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
             PrintWriter copy = new PrintWriter(new OutputStreamWriter(new FileOutputStream(log), UTF_8), true)) {
            for (String line; (line = output.readLine()) != null; ) {
                copy.println(line);
                synchronized (this) {
                    if (RESULT.matcher(line).find()) results.add(lines.size());
                    lines.add(line);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // the page ended
        }
        synchronized (this) {
            ended = true;
            notifyAll();
        }
    }

    /** Sends one line to the page: a script call, or "destroy". */
    public synchronized void send(String line) {
        String call = line.trim();
        if (!call.isEmpty() && !call.equals("destroy")) calls++;
        try {
            input.write(line + "\n");
            input.flush();
        } catch (IOException e) {
            fail("page " + log + " does not take input: " + e);
        }
    }

    /**
     * Sends a script call and returns what it returned: the text of a string, null for null,
     * else the printed value (void, true, 42, ["a"]). Fails the test when the call throws.
     */
    public String call(String line) {
        return call(line, TIMEOUT);
    }

    public synchronized String call(String line, long ms) {
        send(line);
        int index = calls - 1;
        long end = System.currentTimeMillis() + ms;
        while (results.size() <= index) pause(end, "the result of " + line);
        String result = lines.get(results.get(index));
        taken.add(results.get(index));
        if (result.startsWith("PAGE error ")) fail(line + " failed: " + result.substring(11));
        String value = result.substring(12);
        return value.startsWith("\"") ? (String) new Page.Parser(value).value() : value.equals("null") ? null : value;
    }

    /**
     * Waits for the first output line not yet returned by await whose part matches regex (find;
     * anchor PAGE lines with ^), and returns it; fails the test after ms milliseconds.
     */
    public synchronized String await(String regex, long ms) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + ms;
        for (int k = 0; ; k++) {
            while (k >= lines.size()) pause(end, "a line matching " + regex);
            if (!taken.contains(k) && pattern.matcher(lines.get(k)).find()) {
                taken.add(k);
                return lines.get(k);
            }
        }
    }

    private void pause(long end, String what) {
        long left = end - System.currentTimeMillis();
        if (left <= 0 || ended) fail((ended ? "page ended" : "timed out") + " waiting for " + what + "; output in " + log);
        try {
            wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fail("interrupted waiting for " + what);
        }
    }

    /** The arguments of a "PAGE call" or "PAGE eval" line: the tokens after the third, strings unquoted. */
    public static List<String> args(String line) {
        int i = 0;
        for (int word = 0; word < 3 && i < line.length(); word++) i = line.indexOf(' ', i) < 0 ? line.length() : line.indexOf(' ', i) + 1;
        List<String> args = new ArrayList<>();
        for (Object value : new Page.Parser(line.substring(i)).values()) args.add((String) value);
        return args;
    }

    /** Sends destroy, waits for the page to end (or ends it) and removes its HOME. */
    public void close() {
        try {
            if (process.isAlive()) send("destroy");
            if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        } finally {
            try (java.util.stream.Stream<Path> files = Files.walk(home.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                // left in the temporary folder
            }
        }
    }
}
