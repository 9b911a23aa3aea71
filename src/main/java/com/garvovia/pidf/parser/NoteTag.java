package com.garvovia.pidf.parser;

/**
 * The &lt;note&gt; element of a PIDF document: free text that describes the presence state,
 * such as "online" or a status typed by the user.
 */
public class NoteTag {

	/**
	 * Text of the note.
	 */
	private String m_content;

	/**
	 * Creates a note with the given text.
	 * @param content text of the note
	 */
	public NoteTag(String content) {
		m_content = content;
	}

	/**
	 * Returns the text of the note.
	 * @return text of the note
	 */
	public String getContent() {return m_content;}
}
