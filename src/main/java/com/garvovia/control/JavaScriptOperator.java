/*
 * Bridges to the browser page through the JSObject API. One object is looked up once by name on
 * the window and is used to evaluate script strings, and dotted paths resolve to nested page
 * objects.
 */
package com.garvovia.control;

import netscape.javascript.JSObject;

public class JavaScriptOperator {
	private JSObject m_window;
	private JSObject m_initObject;

	public JavaScriptOperator(
		JSObject window,
		String initParam
	) {
		m_window = window;
		// If this lookup gives null, executeJavaScript later returns false without evaluating
		// anything.
		m_initObject = (JSObject)m_window.getMember(initParam);
	}

	/**
	* Executes appropriate javascript code.
	*/
	public boolean executeJavaScript(String code) {
		boolean executed = false;

		if (m_initObject != null) {
			m_initObject.eval(code);
			executed = true;
		}

		return executed;
	}

	public JSObject extractCallbackObject(String object) {
		JSObject obj = null;

		if (object != null) {
			// For example "app.phone.listener" splits into three names, and each one is looked up
			// on the result of the one before it.
			String[] hierarchy = object.split("\\.");
			obj = (JSObject)m_window.getMember(hierarchy[0]);
			for (int i = 1; i < hierarchy.length; i++) {
				obj = (JSObject)obj.getMember(hierarchy[i]);
			}
		}

		return obj;
	}
}
