/*
 * Splits a "name <address>" string at its angle brackets and prints the address and cleaned
 * display name, then gets a JAIN SIP address factory from the NIST implementation and prints two
 * addresses, one parsed from text and one built from a SIP URI.
 */
package com.garvovia.control;

import java.text.ParseException;
import java.util.Properties;

import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;

public class TestClass
{
	public static void main(String[] args)
	{
		String addressText = "alice@phone.example";
		
		int i1 = addressText.indexOf("<");
		int i2 = addressText.indexOf(">");
		
		String address = null;
		String displayName = "";
		
		// Without both angle brackets, the whole string is taken as the address and displayName
		// stays empty.
		if (i1 == -1 || i2 == -1) 
		{
			address = addressText;
		}
		else
		{
			// For example, "\"Alice\" <a@b>" gives address a@b, and the text before "<" loses its
			// quotes and spaces to become Alice.
			address = addressText.substring(i1 + 1, i2);
			
			displayName = addressText.substring(0, i1);
			displayName = displayName.replaceAll("['\"]", "");
			displayName = displayName.trim();
		}
		
		System.out.println(address);
		// With the bracketless sample input, displayName stays empty, so both checks print true.
		System.out.println(displayName.isEmpty());
		System.out.println(displayName.equalsIgnoreCase(""));
		System.out.println(displayName);
		
		SipFactory sipFactory;
		sipFactory = SipFactory.getInstance();
		// The path name selects which implementation's classes the factory loads.
		sipFactory.setPathName("gov.nist"); 
		
		Properties properties = new Properties();
		String stackName = "GarvoViaWebPhone";
		properties.setProperty("javax.sip.STACK_NAME", stackName);
		properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");
		properties.setProperty("javax.sip.OUTBOUND_PROXY", "192.168.0.101:5060/UDP");

		AddressFactory addressFactory = null;
		
		try
		{
			addressFactory = sipFactory.createAddressFactory();
		}
		catch (PeerUnavailableException e1)
		{
			e1.printStackTrace();
		}
		
		Address fromAddress;
		
		try
		{
			Address a = addressFactory.createAddress("Alice Example <sip:alice@phone.example>");
			System.out.println(a);
			SipURI fromAddressURI = addressFactory.createSipURI("alice", "phone.example");
			// This builds the address from a display name and URI instead of parsing one string.
			fromAddress = addressFactory.createAddress("Alice", fromAddressURI);		
			System.out.println(fromAddress);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}
}
