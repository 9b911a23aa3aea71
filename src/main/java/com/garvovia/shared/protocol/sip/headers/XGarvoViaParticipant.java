/*
 * Reads and builds the X-GarvoVia-Participant SIP header, whose single value is stored as an id
 * parameter of the inherited ParametersHeader. The private parse runs from the String constructor,
 * takes the value after the header name through findValue and marks the header valid only once
 * that id is stored. encodeBody writes the stored parameter, so a parsed "X-GarvoVia-Participant:
 * 42" re-encodes its body as id=42.
 */
package com.garvovia.shared.protocol.sip.headers;

import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.header.Header;

public class XGarvoViaParticipant extends ParametersHeader implements Header
{
	private static final long serialVersionUID = 60623703077614275L;
	
	public static final String NAME = "X-GarvoVia-Participant";
	
	public static final String ID = "id";
		
	/**
	 * Requires exactly ": " after the name. "X-GarvoVia-Participant: 42" gives "42". A
	 * ParticipantData line passes the prefix check but fails here.
	 */
	private final static Pattern m_idPattern = Pattern.compile(String.format("%s: ([^,]+)", NAME), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	
	private boolean m_isValid;

	public XGarvoViaParticipant()
	{
		this(null);		
	}
	
	public XGarvoViaParticipant(String header)
	{
		super(NAME);
		parameters.setSeparator(",");
		
		if(header != null) parse(header);
	}
	
	private void parse(String header)
	{
		m_isValid = false;
		try
		{		
			if(header != null && header.length() > 0 && header.toUpperCase().startsWith(NAME.toUpperCase())) 
			{							
				String id = findValue(m_idPattern, header);
				if (id != null)
				{
					setId(id);
					m_isValid = true;
				}
			}		
		}
		catch(Exception e)
		{	
			m_isValid = false;
		}	
	}
	
	private String findValue(Pattern pattern, String line)
	{
		String foundValue = null;
		Matcher match = pattern.matcher(line);		
		if (match.find())
		{
			// CRLF pairs are removed but the capture is not trimmed, so a trailing space as in
			// "X-GarvoVia-Participant: 42 " stays in the id as "42 ".
			foundValue = match.group(1).replace("\r\n", "");	
		}
		return foundValue;
	}

	public boolean isValid()
	{
		return m_isValid;
	}

	@Override
	protected String encodeBody() 
	{
		parameters.setSeparator(",");
	    return parameters.encode();
	}	
	
	public void setId(String id) throws ParseException
	{
		setParameter(ID, id);
	}

	public String getId()
	{ 
		return getParameter(ID);
	}
}
