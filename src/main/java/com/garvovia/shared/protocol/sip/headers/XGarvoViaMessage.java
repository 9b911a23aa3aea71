/*
 * Reads and builds the X-GarvoVia-Message SIP header, whose from_id, to_id and is_private fields
 * are kept as comma-separated parameters of the inherited ParametersHeader. The private parse runs
 * only from the String constructor and, unlike the conference header, requires every field: the
 * header is valid only when the name prefix matches and all three regexes find a value. Parameters
 * found before a missing one stay set even though isValid then returns false.
 */
package com.garvovia.shared.protocol.sip.headers;

import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.header.Header;

public class XGarvoViaMessage extends ParametersHeader implements Header
{
	private static final long serialVersionUID = 5334498593801435176L;

	public static final String NAME = "X-GarvoVia-Message";

	public static final String FROM_ID = "from_id";
	public static final String TO_ID = "to_id";
	public static final String IS_PRIVATE = "is_private";
	
	private final static Pattern m_fromPattern = Pattern.compile(String.format("%s=([^,]+)", FROM_ID), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private final static Pattern m_toPattern = Pattern.compile(String.format("%s=([^,]+)", TO_ID), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	/**
	 * Captures exactly one character after "is_private=", so "is_private=10" yields "1".
	 */
	private final static Pattern m_isPrivatePattern = Pattern.compile(String.format("%s=([0|1])", IS_PRIVATE), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	
	private boolean m_isValid;
	
	public XGarvoViaMessage()
	{
		this(null);
	}

	
	public XGarvoViaMessage(String header)
	{
		super(NAME);
		parameters.setSeparator(",");

		if(header != null) parse(header);
	}
	
	private void parse(String header)
	{
		m_isValid = true;
		try
		{	
			if(header != null && header.length() > 0 && header.toUpperCase().startsWith(NAME.toUpperCase()))	
			{
				// each lookup runs; once one fails the header stays invalid and nothing more is set
				Matcher match = m_fromPattern.matcher(header);		
				if(m_isValid &= match.find())
				{
					// Each captured value has CRLF removed and is trimmed, so "from_id= 7
					// ,to_id=8" stores "7".
					setFromId(match.group(1).replace("\r\n", "").trim());
				}
				
				match = m_toPattern.matcher(header);		
				if(m_isValid &= match.find())
				{
					setToId(match.group(1).replace("\r\n", "").trim());
				}
				
				match = m_isPrivatePattern.matcher(header);		
				if(m_isValid &= match.find())
				{
					String isPrivate = match.group(1).replace("\r\n", "").trim();
					// Any captured character other than "1" stores "0", meaning not private.
					setIsPrivate(isPrivate.equals("1"));
				}
			}
			else
			{
				m_isValid = false;
			}
		}
		catch(Exception e)
		{			
			m_isValid = false;
		}	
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
	
	public void setIsPrivate(boolean isPrivate) throws ParseException
	{		
		setParameter(IS_PRIVATE, isPrivate ? "1" : "0");
	}
	
	public boolean isPrivate()
	{ 
		boolean isPrivate = false;
		String headerValue = getParameter(IS_PRIVATE);
		// An absent parameter reads as false, as does any value except "1".
		if(headerValue != null)	isPrivate = headerValue.equalsIgnoreCase("1");
		return isPrivate;
	}
	
	public void setFromId(String id) throws ParseException
	{
		setParameter(FROM_ID, id);
	}

	public String getFromId()
	{ 
		return getParameter(FROM_ID);
	}
	
	public void setToId(String id) throws ParseException
	{
		setParameter(TO_ID, id);
	}
	
	public String getToId()
	{ 
		return getParameter(TO_ID);
	}	
}
