/*
 * Reads and builds the X-GarvoVia-Conference SIP header on top of the NIST jain-sip
 * ParametersHeader, holding its fields as comma-separated name=value parameters. parse checks the
 * name prefix, then pulls id, hash, action and recordingdata out of the raw line with one regex
 * each and stores them through the setters, so the getters and encodeBody read the same parameter
 * list. isValid reports whether the last parse got past the prefix check without an exception;
 * fields that are absent do not make it false.
 */
package com.garvovia.shared.protocol.sip.headers;

import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.header.Header;

/**
 * This class represents SIP extended header X-GarvoVia-Conference
 */
public class XGarvoViaConference extends ParametersHeader implements Header
{
	private static final long serialVersionUID = -6685237982847849778L;

	public static final String NAME = "X-GarvoVia-Conference";
	
	public static final String HASH = "hash";
	public static final String ID = "id";
	public static final String ACTION = "action";
	public static final String MERGE = "merge";
	public static final String NONE = "none";
	public static final String RECORD = "record";
	public static final String RECORDINGDATA = "recordingdata";
	public static final String AUDIOPATH = "audiopath";
	public static final String STOPRECORD = "stoprecord";
	public static final String FINISHRECORD = "finishrecord";
	public static final String BACKGROUND = "background";
	public static final String RELOADCONFIG = "reloadconfig";
	
	
	/**
	 * Captures everything after the first "id=" up to the next comma. "X-GarvoVia-Conference:
	 * id=5,action=merge" gives "5".
	 */
	private final static Pattern m_idPattern = Pattern.compile(String.format("%s=([^,]+)", ID), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	/**
	 * Same shape as the id pattern; each matches case-insensitively, so "ACTION=merge" is found
	 * too, and only the first occurrence in the line is used.
	 */
	private final static Pattern m_actionPattern = Pattern.compile(String.format("%s=([^,]+)", ACTION), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private final static Pattern m_hashPattern = Pattern.compile(String.format("%s=([^,]+)", HASH), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private final static Pattern m_recordingDataPattern = Pattern.compile(String.format("%s=([^,]+)", RECORDINGDATA), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	
	/**
	 * False after the no-argument constructor and after any parse that fails the prefix check or
	 * throws.
	 */
	private boolean m_isValid;
	

	public XGarvoViaConference()
	{
		this(null);		
	}
	
	public XGarvoViaConference(String header)
	{
		super(NAME);
		// Set before parsing so stored parameters are joined with commas, matching the input
		// format.
		parameters.setSeparator(",");		
		
		if(header != null)	parse(header);

	}
	
	public void parse(String header)
	{
		// Reset first so a reused instance reports a failed parse as invalid and keeps no
		// parameter of the earlier header.
		m_isValid = false;
		parameters.clear();
		try
		{		
			// The prefix test runs before trim, so a line with leading whitespace or another
			// header name is left invalid with no parameters.
			if(header != null && header.length() > 0 && header.toUpperCase().startsWith(NAME.toUpperCase())) 
			{
				header = header.trim();
				header = header.replaceAll("\\r\\n", "");
				
				String idString = findValue(m_idPattern, header);
				// Captures are not trimmed, so "id=5 ,action=merge" gives "5 " and parseInt
				// throws; the catch then marks the header invalid and the later fields are never
				// read.
				if (idString != null) setId(Integer.parseInt(idString));
				String hashString = findValue(m_hashPattern, header);
				if (hashString != null) setHash(hashString);
				String actionString = findValue(m_actionPattern, header);
				if (actionString != null)
				{
					setAction(actionString);
				}
				String recordingDataString = findValue(m_recordingDataPattern, header);
				if (recordingDataString != null)
				{
					setRecordingData(recordingDataString);
				}
				// Reached even when no field was found, so "X-GarvoVia-Conference:" alone is valid
				// with an empty parameter list.
				m_isValid = true;
			}		
		}
		catch(Exception e)
		{	
			// Parameters stored before the failure stay in the list; only the flag records that
			// the parse did not finish.
			m_isValid = false;
		}	
	}
	
	private String findValue(Pattern pattern, String line)
	{
		String foundValue = null;
		Matcher match = pattern.matcher(line);		
		if (match.find())
		{
			foundValue = match.group(1);	
		}
		return foundValue;
	}
	 	
	@Override
	protected String encodeBody() 
	{
		// Reasserted right before encoding so the body is comma-joined, e.g. id=5 and action=merge
		// come out separated by a comma.
		parameters.setSeparator(",");
	    return parameters.encode();
	}	
	
	public boolean isValid()
	{
		return m_isValid;
	}
	
	public void setAction(String action) throws ParseException
	{
		if (action == null)
			throw new NullPointerException("Exception,  XGarvoViaConferenceHeader, setAction(), The action parameter is null");

		setParameter(ACTION, action);
	}
	
	public void setId(int id) throws ParseException
	{
		setParameter(ID, id);
	}
	
	public void setHash(String hash) throws ParseException
	{
		if (hash == null)
			throw new NullPointerException("Exception,  XGarvoViaConferenceHeader, setHash(), The hash parameter is null");

		setParameter(HASH, hash);
	}

	public void setAudioPath(String audioPath) throws ParseException
	{
		if (audioPath == null)
			throw new NullPointerException("Exception,  XGarvoViaConferenceHeader, setAudioPath(), The audioPath parameter is null");

		setParameter(AUDIOPATH, audioPath);
	}
	
	public void setRecordingData(String recordingData) throws ParseException
	{
		if (recordingData == null)
			throw new NullPointerException("Exception,  XGarvoViaConferenceHeader, setRecordingData(), The recordingData parameter is null");

		setParameter(RECORDINGDATA, recordingData);
	}
	
	public String getAction() 
	{ 		
		if(parameters == null)	return null;
		return getParameter(ACTION);
	}

	public String getAudioPath() 
	{ 		
		if(parameters == null)	return null;
		return getParameter(AUDIOPATH);
	}
	
	public String getRecordingData() 
	{ 		
		if(parameters == null)	return null; 
		return getParameter(RECORDINGDATA);
	}
	
	public int getId()
	{
		if(parameters == null) return -1;
		return getParameterAsInt(ID);
	}
	
	public String getHash() 
	{ 		
		if(parameters == null)	return null; 
		return getParameter(HASH);
	}
}
