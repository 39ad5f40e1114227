/*
 * Carries a finished plain-text HTTP response, so throwing it from a JAX-RS resource sends that
 * response. The body is one of the fixed messages below and the status is chosen by the caller.
 */
package com.ralsalor.authorization.endpoint;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class EndpointException extends WebApplicationException {

	private static final long serialVersionUID = 2011769654334574954L;

	/**
	 * toString returns the readable message rather than the constant name, and the constructor
	 * relies on this for the response body.
	 */
	public static enum ErrorMessage {
		
		MissingCsr("missing csr"),
		MissingClientDetails("missing client details"),
		ClientAlreadyExists("Client already exists"),
		ErrorRegisteringClient("Error registering client"),
		InvalidCSR("CSR is invalid"),
		ErrorGeneratingClientDetails("Error generating client certificate"),
		ErrorCalculatingClientId("Error calculating client ID"),
		ErrorGettingStoredInfo("Error getting stored session information"),
		ErrorCreatingAuthenticator("Error creating authenticator"),
		AppDoesNotExist("Application does not exist on the server. Cannot register client"),
		ErrorStoringInstanceId("failed to store instance ID");
		
		private final String message; 
		ErrorMessage(String message) {
			this.message = message;
		}
		@Override
		public String toString() {
			return message;
		}
	}
	
	public EndpointException(ErrorMessage msg, Response.Status status) {		
		// For example, MissingCsr with Response.Status.BAD_REQUEST produces status 400 with the
		// body "missing csr".
		super(Response.status(status.getStatusCode()).entity(msg.toString()).type("text/plain").build());
	}
}
