package com.garvovia.pidf.parser;

import java.util.LinkedList;

/**
 * The root &lt;presence&gt; element of a PIDF document: the presentity and its tuples.
 */
public class PresenceTag {

	/**
	 * Address of the presentity, without the URI scheme ("user@host").
	 */
	private String m_entity;
	/**
	 * Tuples of the document, in document order.
	 */
	private LinkedList<TupleTag> m_tupleTags;

	/**
	 * Creates a presence element.
	 * @param entity address of the presentity, without the URI scheme
	 * @param tupleTags tuples of the document, in document order
	 */
	public PresenceTag(String entity, LinkedList<TupleTag> tupleTags) {
		m_entity = entity;
		m_tupleTags = tupleTags;
	}

	/**
	 * Returns the address of the presentity. The "pres:" or "sip:" scheme of the entity attribute
	 * is left out, so "pres:john@example.com" gives "john@example.com", the form in which
	 * addresses are subscribed and reported.
	 * @return address of the presentity
	 */
	public String getEntity() {return m_entity;}

	/**
	 * Returns the tuples of the document.
	 * @return tuples, empty when the document has none
	 */
	public LinkedList<TupleTag> getTupleTags() {return m_tupleTags;}
}
