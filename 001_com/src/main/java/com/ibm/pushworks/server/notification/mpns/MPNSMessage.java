package com.ibm.pushworks.server.notification.mpns;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.notification.windows.WindowsMessage;

import java.io.Serializable;

/**
 * The base message for MPNS:
 * - Raw Message
 * - Toast Message
 * - Tile Message
 */
public abstract class MPNSMessage extends WindowsMessage implements Serializable {
	
	private static final long serialVersionUID = -2651453596068030024L;
	/**
	 * Not set by the builder. It has to be set after construction.
	 */
	private String deviceConnectionStatus;
	
	protected MPNSMessage(WindowsMessage.Builder builder){
		super(builder);
	}
	
	public void setDeviceConnectionStatus(String deviceConnectionStatus) {
    		this.deviceConnectionStatus = deviceConnectionStatus;
    }
	
	public String getDeviceConnectionStatus() {
    		return deviceConnectionStatus;
    }
		
	/**
	 * Every message kind has to supply its own string form.
	 */
	@Override
	public abstract String toString();
		
	/**
	 * Returns the message as a json object
	 */
	public abstract JSONObject toJson();
}
