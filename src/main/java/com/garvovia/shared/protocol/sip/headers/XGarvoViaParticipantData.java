/*
 * Reads and builds the X-GarvoVia-ParticipantData SIP header, keeping its single value as a data
 * parameter of the inherited ParametersHeader. The private parse, run only from the String
 * constructor, checks the name prefix, extracts the value with findValue and sets isValid only
 * after setData succeeds. encodeBody emits the stored parameter, so "X-GarvoVia-ParticipantData:
 * abc" encodes its body as data=abc.
 */
package com.garvovia.shared.protocol.sip.headers;

import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.header.Header;

public class XGarvoViaParticipantData extends ParametersHeader implements Header
{
	private static final long serialVersionUID = -6591773885453181448L;
	
	public static final String NAME = "X-GarvoVia-ParticipantData";
	
	public static final String DATA = "data";
	
	/**
	 * Requires exactly ": " after the name and captures up to the first comma.
	 * "X-GarvoVia-ParticipantData: abc" gives "abc".
	 */
	private final static Pattern m_dataPattern = Pattern.compile(String.format("%s: ([^,]+)", NAME), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	
	private boolean m_isValid;

	public XGarvoViaParticipantData()
	{
		this(null);		
	}
	
	public XGarvoViaParticipantData(String header)
	{
		super(NAME);
		parameters.setSeparator(",");
		
		if(header != null) parse(header);
	}
	
	private void parse(String header)
	{
		// A missing value or no space after the colon leaves the header invalid with no data
		// parameter.
		m_isValid = false;
		try
		{		
			if(header != null && header.length() > 0 && header.toUpperCase().startsWith(NAME.toUpperCase())) 
			{
				// Anything after the first comma is dropped: "X-GarvoVia-ParticipantData: a,b"
				// stores only "a".
				String data = findValue(m_dataPattern, header);
				if (data != null)
				{
					setData(data);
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
	
	public void setData(String data) throws ParseException
	{
		setParameter(DATA, data);
	}
	
	public String getData()
	{ 
		return getParameter(DATA);
	}
}
