/*
 * Reads HTTP Basic credentials from the Authorization header and, when no usable token is present,
 * answers with a 401 challenge that names a configured realm. init has to run first, because it
 * takes the realm out of the options map and refuses to continue without it. processRequest
 * decodes the token into the inherited userName and password fields and returns SUCCESS as soon as
 * a token is found. processAuthenticationFailure sends the same challenge, so a failed login
 * prompts the client again. equals and hashCode both include the realm.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UsernamePasswordAuthenticator;

import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

@DeviceSSO(supported=true)
public class BasicAuthenticator extends UsernamePasswordAuthenticator {

	private static final long serialVersionUID = -4781428724181508538L;
	/**
	 * Stays empty until init replaces it, and is quoted as-is into the WWW-Authenticate header.
	 */
	private String basicRealmName = "";
	private static final String BASIC_REALM_OPTION = "basic-realm-name";
	
	public BasicAuthenticator(){}
	
	//override init, check mandatory parameter basic-realm-name
	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException{
		// Using remove rather than get also takes the option out of the caller's map; an absent
		// key returns null and raises MissingConfigurationOptionException.
		this.basicRealmName = options.remove(BASIC_REALM_OPTION);
		if(this.basicRealmName == null){
			throw new MissingConfigurationOptionException(BASIC_REALM_OPTION);
		}
	}
	//implements process method with Basic authentication
	@Override
	public AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response, boolean isAccessToProtectedResource) throws IOException,
		ServletException {
			// Get Authorization header, expect username:password Base64 encoded
				String base64 = null;
				
				String authHeader = request.getHeader("Authorization");
				if (authHeader != null) {
					// Splitting on spaces means "Basic abc" yields the scheme and then the token.
					// The scheme match is case-sensitive, so "basic abc" or a bare "Basic" leaves
					// base64 null and sends a challenge.
					StringTokenizer tokenizer = new StringTokenizer(authHeader, " ");
					if (tokenizer.hasMoreTokens() && "Basic".equals(tokenizer.nextToken()) && tokenizer.hasMoreTokens()){
						base64 = tokenizer.nextToken();
					}
				}
				if(base64 != null){
					// The decoded bytes are turned into text with the platform default charset.
					String userPass = new String(Base64.decodeBase64(base64));
					// Only the first colon splits the pair, so "ann:a:b" gives user "ann" and
					// password "a:b". Text without a colon becomes the whole user name, and
					// password is not assigned.
					int idx = userPass.indexOf(":");
					if(idx == -1){
						userName = userPass;
					}else{
						userName = userPass.substring(0, idx);
						password = userPass.substring(idx+1);
					}
					return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
				}else{
					return sendChallenge(response);
				}
	}
	@Override
	public AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request, HttpServletResponse response) throws IOException,
		ServletException {
			// This authenticator does not handle requests that are already authenticated.
			return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
	}
	@Override
	public AuthenticationResult processAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, String errorMessage) throws IOException,
		ServletException {
	    return sendChallenge(response);
	}
	@Override
	public HttpServletRequest getRequestToProceed(HttpServletRequest currentRequest, HttpServletResponse currentResponse, UserIdentity user) throws IOException {
		return null;
	}
	
	/**
	 * For realm "corp" this sets status 401 and adds the header Basic realm="corp", then asks the
	 * caller for client interaction.
	 */
	private AuthenticationResult sendChallenge(HttpServletResponse response){
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.addHeader("WWW-Authenticate", "Basic realm=\""+this.basicRealmName+"\"");
		return AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
	}

	@Override
	public boolean changeResponseOnSuccess(HttpServletRequest request, HttpServletResponse response) {
		return false;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes the realm into the superclass hash so that two instances equal under equals also
		// hash alike.
		int result = super.hashCode();
		result = prime * result
				+ ((basicRealmName == null) ? 0 : basicRealmName.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		BasicAuthenticator other = (BasicAuthenticator) obj;
		if (basicRealmName == null) {
			if (other.basicRealmName != null)
				return false;
		} else if (!basicRealmName.equals(other.basicRealmName))
			return false;
		return true;
	}
}
