package com.garvovia.pidf.parser;

import java.util.LinkedList;

/**
 * The &lt;tuple&gt; element of a PIDF document: its status and the notes placed directly in the
 * tuple.
 */
public class TupleTag {

	/**
	 * The status element, or null when the tuple has none.
	 */
	private StatusTag m_statusTag;
	/**
	 * Notes that are children of the tuple, in document order.
	 */
	private LinkedList<NoteTag> m_noteTags;

	/**
	 * Creates a tuple element.
	 * @param statusTag the status element or null
	 * @param noteTags notes of the tuple, in document order
	 */
	public TupleTag(StatusTag statusTag, LinkedList<NoteTag> noteTags) {
		m_statusTag = statusTag;
		m_noteTags = noteTags;
	}

	/**
	 * Returns the status element.
	 * @return status or null
	 */
	public StatusTag getStatusTag() {return m_statusTag;}

	/**
	 * Returns the notes placed directly in the tuple.
	 * @return notes, empty when the tuple has none
	 */
	public LinkedList<NoteTag> getNoteTags() {return m_noteTags;}
}
