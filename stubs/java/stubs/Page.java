/*
 * Stand-in for the webmail page and the browser that embeds the applet: loads the applet class
 * (parameter "code", default com.garvovia.control.Controller) with the applet parameters given
 * as name=value arguments (initobject, default "page"; initcode, default ""), calls init() and
 * start(), then reads one script call per line from standard input and prints one line per event:
 *   PAGE started                          after init() and start()
 *   PAGE eval <object> "<code>"           the applet ran script through a page object
 *   PAGE call <object>.<method> "a" ...   the applet called a page function
 *   PAGE return <value>                   a script call returned: void, null, true, 42, "text"
 *   PAGE error <exception>                a script call failed
 *   PAGE destroyed                        after stop() and destroy(), on EOF or a "destroy" line
 * A script call is the method name, then its arguments: "strings" (\" \\ \n \r \t \\uXXXX
 * escapes), null, integers, true/false, string arrays ["a","b"]. Strings are printed the same
 * way, non-ASCII escaped. Every dotted name resolves to a page object.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;

import netscape.javascript.JSObject;

public class Page {
    /** Taken before the applet ties System.out to its log. */
    private static final PrintStream OUT = System.out;

    static void print(String line) {
        synchronized (OUT) {
            OUT.print("PAGE " + line + "\n");
            OUT.flush();
        }
    }

    /** A page object named by a dotted path; the window has no path. */
    static class PageObject extends JSObject {
        final String path;
        PageObject(String path) { this.path = path; }
        public Object getMember(String name) { return new PageObject(path == null ? name : path + "." + name); }
        public Object eval(String code) {
            print("eval " + (path == null ? "window" : path) + " " + format(code));
            return null;
        }
        public Object call(String method, Object[] args) {
            StringBuilder line = new StringBuilder("call ").append(path == null ? method : path + "." + method);
            for (Object arg : args == null ? new Object[0] : args) line.append(' ').append(format(arg));
            print(line.toString());
            return null;
        }
    }

    /** The window, which is also the applet's context and stub. */
    static class Window extends PageObject implements AppletContext, AppletStub {
        final Map<String, String> params;
        Applet applet;
        Window(Map<String, String> params) { super(null); this.params = params; }
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return getCodeBase(); }
        public URL getCodeBase() {
            try { return new File(".").getAbsoluteFile().toURI().toURL(); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        public String getParameter(String name) { return params.get(name.toLowerCase()); }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int width, int height) { }
        public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
        public Image getImage(URL url) { return null; }
        public Applet getApplet(String name) { return applet; }
        public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
        public void showDocument(URL url) { }
        public void showDocument(URL url, String target) { }
        public void showStatus(String status) { }
        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
    }

    static String format(Object value) {
        if (value instanceof String[]) {
            StringJoiner items = new StringJoiner(",", "[", "]");
            for (String item : (String[]) value) items.add(format(item));
            return items.toString();
        }
        if (!(value instanceof String)) return String.valueOf(value);
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : ((String) value).toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c == '\n') quoted.append("\\n");
            else if (c == '\r') quoted.append("\\r");
            else if (c == '\t') quoted.append("\\t");
            else if (c < 32 || c > 126) quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    /** Parses one script call: the method name, then the arguments (also read by the tests' PageProcess). */
    public static class Parser {
        final String s;
        int i;
        public Parser(String s) { this.s = s; }
        void skip() { while (i < s.length() && s.charAt(i) == ' ') i++; }
        String word() {
            skip();
            int start = i;
            while (i < s.length() && " ,]".indexOf(s.charAt(i)) < 0) i++;
            if (start == i) throw new IllegalArgumentException("value expected at " + i + ": " + s);
            return s.substring(start, i);
        }
        public Object value() {
            skip();
            if (s.charAt(i) == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char c = s.charAt(i);
                    if (c == '\\') {
                        c = s.charAt(++i);
                        if (c == 'u') { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        else if (c == 'n') c = '\n';
                        else if (c == 'r') c = '\r';
                        else if (c == 't') c = '\t';
                    }
                    b.append(c);
                }
                i++;
                return b.toString();
            }
            if (s.charAt(i) == '[') {
                List<String> items = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') i++;
                else for (char next = ','; next != ']'; next = s.charAt(i++)) {
                    if (next != ',') throw new IllegalArgumentException("',' or ']' expected at " + (i - 1) + ": " + s);
                    items.add((String) value());
                    skip();
                }
                return items.toArray(new String[0]);
            }
            String word = word();
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return Long.valueOf(word);
        }
        public List<Object> values() {
            List<Object> values = new ArrayList<>();
            for (skip(); i < s.length(); skip()) values.add(value());
            return values;
        }
    }

    /** Converts the arguments to the parameter types, or returns null if they do not fit. */
    static Object[] fit(Class<?>[] types, List<Object> args) {
        Object[] fitted = new Object[types.length];
        for (int k = 0; k < types.length; k++) {
            Class<?> t = types[k];
            Object a = args.get(k);
            if (a == null && !t.isPrimitive()) fitted[k] = null;
            else if ((t == int.class || t == Integer.class) && a instanceof Long && (Long) a == ((Long) a).intValue()) fitted[k] = ((Long) a).intValue();
            else if ((t == long.class || t == Long.class) && a instanceof Long) fitted[k] = a;
            else if ((t == boolean.class || t == Boolean.class) && a instanceof Boolean) fitted[k] = a;
            else if (!t.isPrimitive() && t.isInstance(a)) fitted[k] = a;
            else return null;
        }
        return fitted;
    }

    static String invoke(Applet applet, String line) throws Throwable {
        Parser parser = new Parser(line);
        String name = parser.word();
        List<Object> args = parser.values();
        for (Method method : applet.getClass().getMethods()) {
            Object[] fitted;
            if (method.getName().equals(name) && method.getParameterCount() == args.size()
                    && (fitted = fit(method.getParameterTypes(), args)) != null) {
                try {
                    Object result = method.invoke(applet, fitted);
                    return method.getReturnType() == void.class ? "void" : format(result);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException("no public method " + name + " takes " + args);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("code", "com.garvovia.control.Controller");
        params.put("initobject", "page");
        params.put("initcode", "");
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 1) throw new IllegalArgumentException("name=value expected: " + arg);
            params.put(arg.substring(0, eq).toLowerCase(), arg.substring(eq + 1));
        }
        Window window = new Window(params);
        Applet applet;
        try {
            applet = (Applet) Class.forName(params.get("code")).getDeclaredConstructor().newInstance();
            window.applet = applet;
            applet.setStub(window);
            applet.init();
            applet.start();
        } catch (Throwable e) {
            print("error " + format(String.valueOf(e)));
            System.exit(1);
            return;
        }
        print("started");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("destroy"); ) {
            if (line.trim().isEmpty()) continue;
            try {
                print("return " + invoke(applet, line));
            } catch (Throwable e) {
                print("error " + format(String.valueOf(e)));
            }
        }
        applet.stop();
        applet.destroy();
        print("destroyed");
        System.exit(0);
    }
}
