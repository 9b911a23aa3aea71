/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject (LiveConnect), absent from
 * JDK 17's java.se modules. Only the members the applet calls. The browser page stand-in
 * (stubs.Page) supplies the window: its AppletContext is itself the window JSObject.
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

public abstract class JSObject {

    public abstract Object getMember(String name);

    public abstract Object call(String methodName, Object[] args);

    public abstract Object eval(String code);

    /** Returns the window of the page holding the applet: the applet's context. */
    public static JSObject getWindow(Applet applet) {
        AppletContext context = applet.getAppletContext();
        if (context instanceof JSObject) {
            return (JSObject) context;
        }
        throw new IllegalStateException("the applet's context is not a browser window");
    }
}
