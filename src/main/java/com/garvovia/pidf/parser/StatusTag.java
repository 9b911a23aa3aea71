package com.garvovia.pidf.parser;

/**
 * The &lt;status&gt; element of a PIDF tuple. It holds the &lt;basic&gt; element and, when a
 * sender puts one there, a &lt;note&gt; element.
 */
public class StatusTag {

	/**
	 * The basic element, or null when the status has none.
	 */
	private BasicTag m_basicTag;
	/**
	 * The note inside the status, or null when the status has none.
	 */
	private NoteTag m_noteTag;

	/**
	 * Creates a status element.
	 * @param basicTag the basic element or null
	 * @param noteTag the note inside the status or null
	 */
	public StatusTag(BasicTag basicTag, NoteTag noteTag) {
		m_basicTag = basicTag;
		m_noteTag = noteTag;
	}

	/**
	 * Returns the basic element.
	 * @return basic element or null
	 */
	public BasicTag getBasicTag() {return m_basicTag;}

	/**
	 * Returns the note found inside the status element.
	 * @return note or null
	 */
	public NoteTag getNoteTag() {return m_noteTag;}
}
