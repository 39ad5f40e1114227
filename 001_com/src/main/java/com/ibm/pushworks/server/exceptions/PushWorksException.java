package com.ibm.pushworks.server.exceptions;

import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.logger.BaseLogger;

import java.util.Locale;

/**
 * A generic PushWorks exception.
 */
public class PushWorksException extends RuntimeException {

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The resource bundle file.
	 */
	private static String rbFileName = BaseLogger.MessagesBundles.CORE.getPathToFile();
	
	/**
	 * The REST service error response.
	 */
	private String restResponsemessage;

	/**
	 * The message ID.
	 */
	private String messageId;

	/**
	 * The message parameters.
	 */
	private Object[] messageParams;

	/**
	 * The Accept-Language header.
	 */
	private String acceptLanguage;

	/**
	 * Constructor.
	 * @param e The exception.
	 */
	public PushWorksException(Exception e) {
		// Wraps the cause. Message ID, parameters and language all stay null.
		super(e);
	}

    /**
     * Constructor.
     * @param msg The exception message.
     */
    public PushWorksException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     * @param msg The exception message.
     * @param cause The exception cause.
     */
    public PushWorksException(String msg, Throwable cause) {
        super(msg, cause);
    }

	/**
	 * Constructor.
	 * @param messageId The message ID.
	 * @param messageParams The message parameters.
	 */
	public PushWorksException(String messageId, Object[] messageParams) {
		// The message is resolved once, here, in the language of the JVM default locale. Later
		// setters do not change getMessage().
		super(Utils.obtainMessage(rbFileName, messageId, messageParams, Locale.getDefault().getLanguage()));
		this.messageId = messageId;
		this.messageParams = messageParams;
		// Null marks that no request language was given.
		this.acceptLanguage = null;
	}

	/**
	 * Constructor.
	 * @param messageId The message ID.
	 * @param messageParam The single message parameter.
	 */
	public PushWorksException(String messageId, String messageParam) {
		this(messageId, new Object[] {messageParam});
	}

	/**
	 * Constructor.
	 * @param messageId The message ID.
	 * @param messageParams The message parameters.
	 * @param acceptLanguage The Accept-Language header.
	 */
	public PushWorksException(String messageId, Object[] messageParams, String acceptLanguage) {
		// Same as above, but the message text is resolved with the given Accept-Language value.
		super(Utils.obtainMessage(rbFileName, messageId, messageParams, acceptLanguage));
		this.messageId = messageId;
		this.messageParams = messageParams;
		this.acceptLanguage = acceptLanguage;
	}

	/**
	 * Returns the message parameters.
	 * @return The message parameters.
	 */
	public Object[] getMessageParams() {
		return messageParams;
	}

	/**
	 * Sets the message parameters.
	 * @param messageParams The message parameters.
	 */
	public void setMessageParams(Object[] messageParams) {
		// Only the stored parameters change. The message text built at construction stays as it
		// was.
		this.messageParams = messageParams;
	}

	/**
	 * Returns the message ID.
	 * @return The message ID.
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * Sets the message ID.
	 * @param messageId The message ID.
	 */
	public void setMessageId(String messageId) {
		// This affects getMessageId only, not getMessage().
		this.messageId = messageId;
	}

	/**
	 * Returns the Accept-Language header.
	 * @return The Accept-Language header.
	 */
	public String getAcceptLanguage() {
		return acceptLanguage;
	}

	/**
	 * Sets the Accept-Language header.
	 * @param acceptLanguage The Accept-Language header.
	 */
	public void setAcceptLanguage(String acceptLanguage) {
		this.acceptLanguage = acceptLanguage;
	}

	/**
	 * Returns the REST service error response.
	 * @return The REST service error response.
	 */
	public String getRESTResponseMessage() {
		return restResponsemessage;
	}

	/**
	 * Sets the REST service error response.
	 * @param restResponsemessage The REST service error response.
	 */
	public void setRESTResponseMessage(String restResponsemessage) {
		// No constructor sets this, so it stays null until this setter is called.
		this.restResponsemessage = restResponsemessage;
	}
}
