package com.garvovia.protocol.sip;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * Computes digest responses from the values stored by the most recent initialize call. A single
 * shared instance holds this state, so each initialize replaces it for all callers.
 */
public class AuthUtilities
{
	static Logger log = Logger.getLogger(AuthUtilities.class);			
	private static AuthUtilities instance = null;
		
	/* Variables needed for digest generating */
	/* Realm */
	private String realm;
	/* User name */
	private String username;
	/* Password */
	private String password;
	/* Request URI */
	private String requestURI;
	/* Nonce */
	private String nonce;
	/* CNonce */
	private String cnonce;
	/* Method */
	private String method;
	/* Algorithm */
	private String algorithm;
	/* QOP */
	private String qop;
	/* Nonce count */
	private int nonceCount = 0;
	/* Message digest used for digest generating */
	private MessageDigest messageDigest;
	
	/* Protection */
	private boolean protection;

	/* Secret string 1 */
	private String A1;
	/* Secret string 2 */
	private String A2;
	
	/**
	 * Method which gets the instance of the auth util class (singleton).
	 * @return auth util object
	 */
	public static AuthUtilities getInstance()
	{
		if (instance == null)
		{
			log.debug("Creating new instance of AuthUtilities");
			instance = new AuthUtilities();
		}
		
		return instance;
	}
	
	/**
	 * Digest setup without qop. For "MD5", A1 is user:realm:password. Any other name uses the
	 * hashed form and appends the nonce and the cnonce, which the qop initialize sets.
	 */
	public void initialize(String realm, String username, String password, String requestURI, String nonce, String method, String algorithm)
	{
		protection = false;
		
		this.realm = realm;
		this.username = username;
		this.password = password;
		this.requestURI = requestURI;
		this.nonce = nonce;
		this.method = method;
		this.algorithm = algorithm;
		
		try
		{
			// The hash is the algorithm without a "-sess" suffix ("MD5-sess" hashes with MD5). If
			// it is unknown, only an error is logged and the previous digest object stays.
			this.messageDigest = MessageDigest.getInstance(algorithm.replaceFirst("(?i)-sess$", ""));
		}
		catch (NoSuchAlgorithmException e)
		{
			log.error("Wrong algorithm");
		}
		
		if (algorithm.equals("MD5"))
		{
			A1 = username + ":" + realm + ":" + password;
		}
		else
		{
			A1 = H(username + ":" + realm + ":" + password) + ":" + nonce + ":" + cnonce; 
		}
		
		A2 = method + ":" + requestURI;
		log.debug("A2: " + A2);
	}
	
	/**
	 * Digest setup with qop. A1 and A2 are computed as by the other initialize, with this
	 * request's cnonce, and the nonce count is one more for the same nonce, else 1.
	 */
	public void initialize(String realm, String username, String password, String requestURI, String nonce, String cnonce, String qop, String method, String algorithm)
	{
		nonceCount = nonce.equals(this.nonce) ? nonceCount + 1 : 1;
		this.cnonce = cnonce;
		initialize(realm, username, password, requestURI, nonce, method, algorithm);
		
		/* Turn on the protection */
		protection = true;
		
		/* Type of protection */
		this.qop = qop;
	}
	
	public String generateRespone()
	{
		log.debug("realm: " + realm);
		log.debug("username: " + username);
		log.debug("requestURI: " + requestURI);
		log.debug("nonce: " + nonce);
		log.debug("cnonce: " + cnonce);
		log.debug("method: " + method);
		log.debug("algorithm: " + algorithm);
		log.debug("qop: " + qop);
		
		String response;
		
		/* With protection, the nonce count (8 hex digits), cnonce and qop take part in the digest */
		if (protection)
		{
			response = KD(H(A1), nonce + ":" + String.format("%08x", nonceCount) + ":" + cnonce + ":" + qop + ":" + H(A2));
		}
		else
		{
			response = KD(H(A1), nonce + ":" + H(A2));
		}
		
		log.debug("response: " + response);
		
		return response;
	}
	
	/**
	 * Returns the hex hash of method:requestURI, which does not involve the password.
	 */
	public String getSecret()
	{
		return H(A2);
	}
	
	/* Gets current nonce count */
	public int getNonceCount()
	{
		return nonceCount;
	}
	
	private String H(String data)
	{
		byte[] md = messageDigest.digest(data.getBytes());
		return toHexString(md);	
	}
	
	private String KD(String secret, String data)
	{
		return H(secret + ":" + data);
	}
	
	private static final char[] toHex = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	
	/**
	 * Each byte becomes two lowercase hex digits, high nibble first. The masks drop sign
	 * extension, so byte -1 gives "ff", and a 16-byte digest gives 32 characters.
	 */
	private String toHexString(byte[] b)
	{
        int pos = 0;
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++)
        {
            c[pos++] = toHex[(b[i] >> 4) & 0x0F];
            c[pos++] = toHex[b[i] & 0x0f];
        }
        return new String(c);
    }
	
	private AuthUtilities()
	{
	}
	
	public static void main(String[] args)
	{
		AuthUtilities au = AuthUtilities.getInstance();
		au.initialize("testrealm@host.com","Mufasa","Circle Of Life","/dir/index.html","dcd98b7102dd2f0e8b11d0f600bfb0c093","GET","MD5");
		au.generateRespone();
	}
}
