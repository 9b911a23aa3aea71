package com.garvovia.pidf.parser;

/**
 * The &lt;basic&gt; element of a PIDF status: "open" or "closed".
 */
public class BasicTag {

	/**
	 * Value of the element, "open" or "closed".
	 */
	private String m_content;

	/**
	 * Creates a basic element with the given value.
	 * @param content "open" or "closed"
	 */
	public BasicTag(String content) {
		m_content = content;
	}

	/**
	 * Returns the value of the element.
	 * @return "open" or "closed"
	 */
	public String getContent() {return m_content;}
}
