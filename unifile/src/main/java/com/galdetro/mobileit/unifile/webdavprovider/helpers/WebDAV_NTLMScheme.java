/*
 * Runs the three-message NTLM handshake for one connection as a small state machine.
 * processChallenge reads each WWW-Authenticate value and sets the state, authenticate builds the
 * matching header from that state, and isComplete reports when the exchange is over. Calls must
 * alternate, a challenge and then authenticate, because authenticate chooses between Type 1 and
 * Type 3 solely from the state the last challenge left.
 */
package com.galdetro.mobileit.unifile.webdavprovider.helpers;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthChallengeParser;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;

/**
 * NTLM for commons-httpclient 3, registered under "NTLM" with AuthPolicy. The messages are made by
 * jcifs: a bare "NTLM" challenge is answered with a Type 1 message, the server's Type 2 message
 * with a Type 3 message carrying the NTCredentials.
 */
public class WebDAV_NTLMScheme implements AuthScheme {

	private static final int UNINITIATED = 0;
	private static final int INITIATED = 1;
	private static final int TYPE1_SENT = 2;
	private static final int CHALLENGED = 3;
	private static final int TYPE3_SENT = 4;
	private static final int FAILED = 5;

	private int state = UNINITIATED;
	private String challenge = null;

	public WebDAV_NTLMScheme() {
	}

	public void processChallenge(String challenge) throws MalformedChallengeException {
		if (!getSchemeName().equalsIgnoreCase(AuthChallengeParser.extractScheme(challenge))) {
			throw new MalformedChallengeException("Invalid NTLM challenge: " + challenge);
		}
		int space = challenge.indexOf(' ');
		if (space < 0) {
			// A bare challenge after a Type 3 message means the credentials were refused.
			this.challenge = "";
			// The first bare challenge starts the handshake, while a bare challenge arriving in
			// any other state ends it as FAILED.
			state = (state == UNINITIATED) ? INITIATED : FAILED;
		}
		else {
			// For "NTLM <token>", the trimmed text after the first space is kept as the Base64
			// Type 2 message.
			this.challenge = challenge.substring(space).trim();
			state = CHALLENGED;
		}
	}

	public String getSchemeName() {
		return "ntlm";
	}

	public String getParameter(String name) {
		return null;
	}

	public String getRealm() {
		return null;
	}

	public String getID() {
		return challenge;
	}

	public boolean isConnectionBased() {
		// NTLM authenticates the connection rather than each request, so all handshake messages
		// must travel on the same connection.
		return true;
	}

	public boolean isComplete() {
		// The handshake is done once the Type 3 message is out or the credentials were refused.
		return state == TYPE3_SENT || state == FAILED;
	}

	public String authenticate(Credentials credentials, String method, String uri) throws AuthenticationException {
		// NTLM needs neither the method nor the uri, so both overloads share one path.
		return authenticate(credentials, (HttpMethod) null);
	}

	public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
		NTCredentials ntCredentials;
		try {
			ntCredentials = (NTCredentials) credentials;
		}
		catch (ClassCastException e) {
			throw new InvalidCredentialsException("NTLM needs NTCredentials, not " + credentials.getClass().getName());
		}
		byte[] message;
		// Only a stored Type 2 challenge leads to the Type 3 answer; every other state, INITIATED
		// included, sends a fresh Type 1 message.
		if (state == CHALLENGED) {
			try {
				Type2Message type2 = new Type2Message(Base64.decode(challenge));
				message = new Type3Message(type2, ntCredentials.getPassword(), ntCredentials.getDomain(),
						ntCredentials.getUserName(), ntCredentials.getHost(), 0).toByteArray();
			}
			catch (IOException e) {
				throw new AuthenticationException("Invalid NTLM Type 2 message", e);
			}
			state = TYPE3_SENT;
		}
		else {
			message = new Type1Message(Type1Message.getDefaultFlags(), ntCredentials.getDomain(), ntCredentials.getHost()).toByteArray();
			state = TYPE1_SENT;
		}
		// The scheme prefix lets the value go straight into an Authorization header.
		return "NTLM " + Base64.encode(message);
	}
}
