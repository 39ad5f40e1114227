package com.ralsalor.gadgets.bean;

import java.text.MessageFormat;

/**
 * Exception that indicates the deployable is invalid
 */
public class InvalidDeployableException extends Exception {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 2983367877738358933L;
	
	/**
	 * Bundle codes
	 */
	public enum Code {
		MISSING_META_FOLDER
		("The 'meta' folder is missing."),
		MISSING_PREVIEW_FOLDER
		("The 'preview' folder is missing."),
		MISSING_WWW_FOLDER
		("The 'www' folder is missing."),
		MISSING_DEPLOYMENT_DATA_FILE
		("The 'deployment.data' file is missing from The 'meta' folder."),
		INVALID_DEPLOYMENT_DATA_FILE
		("The 'deployment.data' file is invalid."),
		UNKNOWN
		("Invalid file format. rebuild wlapp (or adapter) file."),
		/**
		 * Texts with placeholders are MessageFormat patterns, where a doubled quote prints as one
		 * quote. For example, INVALID_REALM_NAME with "x" reads "Invalid realm name 'x'".
		 */
		INVALID_REALM_NAME
		("Invalid realm name ''{0}''"),
		INVALID_DEPLOYABLE_VERSION
		("The ''{0}'' version ''{1}'' is different than the version of the MobileFirst project ''{2}''. \nUse MobileFirst Studio ''{3}'' to build and deploy the application."),
		MISSING_MAIN_JAVASCRIPT_DEPLOYABLE
		("The ''{0}'' main javascript file is missing.");
		
		private final String str;
		
		Code(String str){
			this.str=str;
		}
		
		public String getStr(){
			return str;
		}
	}
	
	/**
	 * Message code
	 */
	private Code code;

	/**
	 * @param code Message code
	 * @param arguments List of arguments
	 */
	public InvalidDeployableException(Code code, Object ...arguments){
		super(MessageFormat.format(code.getStr(), arguments));
		this.code = code;
	}
	
	/**
	 * @param code Message code
	 */
	public InvalidDeployableException(Code code){
		// The text is used as-is, without MessageFormat, so placeholders and doubled quotes stay
		// literal.
		super(code.getStr());
		this.code = code;
	}
	
	/**
	 * @param code Message code
	 * @param t Cause whose message is appended
	 */
	public InvalidDeployableException(Code code, Throwable t){
		// Only the cause's message is appended; it is not set as this exception's cause. A null
		// message appends "null".
		super(code.getStr() + " " + t.getMessage());
		this.code = code;
	}

	public Code getCode() {
		return code;
	}
	
}
