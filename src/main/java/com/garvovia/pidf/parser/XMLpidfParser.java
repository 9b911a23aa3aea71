package com.garvovia.pidf.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses a PIDF document (RFC 3863) with the JDK's DOM parser into a {@link PresenceTag}.
 * Only elements of the PIDF namespace are read: the entity of &lt;presence&gt;, and of each
 * &lt;tuple&gt; its &lt;status&gt; (with &lt;basic&gt; and a &lt;note&gt; if one is there) and its
 * &lt;note&gt; children. Anything else is skipped.
 */
public class XMLpidfParser {

	/**
	 * Namespace of PIDF elements.
	 */
	private static final String PIDF_NAMESPACE = "urn:ietf:params:xml:ns:pidf";

	/**
	 * Result of the last successful parse.
	 */
	private PresenceTag m_presenceTag;

	/**
	 * Parses a PIDF document. The result is then returned by {@link #getPresenceTag()}.
	 * @param pidf the document
	 * @throws ParserConfigurationException when no DOM parser can be created
	 * @throws SAXException when the text is not well-formed XML or its root is not a PIDF
	 * &lt;presence&gt; element
	 * @throws IOException when the text cannot be read
	 */
	public void parsePidfString(String pidf) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(new InputSource(new StringReader(pidf)));

		Element presence = document.getDocumentElement();
		if (!isPidfElement(presence, "presence")) {
			throw new SAXException(String.format("Not a PIDF document, root element is %s", presence.getTagName()));
		}

		LinkedList<TupleTag> tupleTags = new LinkedList<TupleTag>();
		for (Element tuple : getChildren(presence, "tuple")) {
			StatusTag statusTag = null;
			LinkedList<Element> statuses = getChildren(tuple, "status");
			if (!statuses.isEmpty()) {
				Element status = statuses.getFirst();
				LinkedList<Element> basics = getChildren(status, "basic");
				BasicTag basicTag = basics.isEmpty() ? null : new BasicTag(basics.getFirst().getTextContent().trim());
				LinkedList<Element> statusNotes = getChildren(status, "note");
				NoteTag statusNoteTag = statusNotes.isEmpty() ? null : createNoteTag(statusNotes.getFirst());
				statusTag = new StatusTag(basicTag, statusNoteTag);
			}
			LinkedList<NoteTag> noteTags = new LinkedList<NoteTag>();
			for (Element note : getChildren(tuple, "note")) {
				noteTags.add(createNoteTag(note));
			}
			tupleTags.add(new TupleTag(statusTag, noteTags));
		}

		m_presenceTag = new PresenceTag(stripScheme(presence.getAttribute("entity")), tupleTags);
	}

	/**
	 * Returns the result of the last parse.
	 * @return presence element, or null before a successful parse
	 */
	public PresenceTag getPresenceTag() {return m_presenceTag;}

	/**
	 * Creates a note from a &lt;note&gt; element.
	 * @param note the element
	 * @return note with the element's text, surrounding white space removed
	 */
	private static NoteTag createNoteTag(Element note) {
		return new NoteTag(note.getTextContent().trim());
	}

	/**
	 * Removes the URI scheme of a presentity URI, so "pres:john@example.com" and
	 * "sip:john@example.com" both give "john@example.com".
	 * @param entity value of the entity attribute
	 * @return the address without the scheme
	 */
	private static String stripScheme(String entity) {
		return entity.replaceFirst("^(?i)(pres|sips?):", "");
	}

	/**
	 * Tells whether the element is the PIDF element with the given name.
	 * @param element element to check
	 * @param localName name without prefix
	 * @return true for the PIDF element of that name
	 */
	private static boolean isPidfElement(Element element, String localName) {
		return PIDF_NAMESPACE.equals(element.getNamespaceURI()) && localName.equals(element.getLocalName());
	}

	/**
	 * Returns the child elements of the given PIDF name, in document order.
	 * @param parent parent element
	 * @param localName name without prefix
	 * @return matching children, empty when there is none
	 */
	private static LinkedList<Element> getChildren(Element parent, String localName) {
		LinkedList<Element> children = new LinkedList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && isPidfElement((Element) child, localName)) {
				children.add((Element) child);
			}
		}
		return children;
	}
}
