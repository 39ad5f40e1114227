/*
 * Holds a Windows push message: routing ids fixed at build time, plus mutable delivery state
 * (response code, timeout, wait limit, deadline). Ordering by timeoutEnd lets a priority queue
 * hand out the earliest deadline first. Subclasses provide a concrete Builder and the byte
 * encoding through toMessage.
 */
package com.ibm.pushworks.server.notification.windows;

import java.io.Serializable;

public abstract class WindowsMessage implements Serializable, Comparable<WindowsMessage> {
	private static final long serialVersionUID = -7141956231190641566L;
	protected String environmentId;
	protected String applicationId;
	protected String uri;
	protected String tagId;
	
	protected int responseCode;
	protected int timeoutSec;
	protected long maxWaitMillis;
	/**
	 * Absolute deadline in epoch milliseconds; the retry queue subtracts System.currentTimeMillis
	 * from it.
	 */
	protected long timeoutEnd;

	
	/**
	 * Subclasses extend it to build concrete messages; its private fields are read directly by the
	 * WindowsMessage constructor.
	 */
	public abstract static class Builder {
		private String environmentId;
		private String applicationId;
		private String uri;
		private String tagId;
		
		public Builder applicationId(String value){
			applicationId = value;
			return this;
		}
		
		public Builder environmentId(String value){
			environmentId = value;
			return this;
		}
		
		public Builder uri(String value){
			uri = value;
			return this;
		}
		
		public Builder tagId(String value){
			tagId = value;
			return this;
		}
		
	}
	
	protected WindowsMessage(final Builder builder){
		applicationId = builder.applicationId;
		environmentId = builder.environmentId;
		uri = builder.uri;
		tagId = builder.tagId;
	}
	
	public String applicationId(){
		return applicationId;
	}
	
	public String environmentId(){
		return environmentId;
	}
	
	public String uri(){
		return uri;
	}
	
	public String tagId(){
		return tagId;
	}
	
	public void setResponseCode(int responseCode){
		this.responseCode = responseCode;
	}
	
	public int getResponseCode(){
		return responseCode;
	}
	
	public void setTimeoutSec(int timeoutSec){
		this.timeoutSec = timeoutSec;
	}
	
	public int getTimeoutSec(){
		return timeoutSec;
	}
	
	public void setMaxWaitMillis(long maxWaitMillis){
		this.maxWaitMillis = maxWaitMillis;
	}
	
	public long getMaxWaitMillis(){
		return maxWaitMillis;
	}
	
	public void setTimeoutEnd(long timeoutEnd){
		this.timeoutEnd = timeoutEnd;
	}
	
	public long getTimeoutEnd(){
		return timeoutEnd;
	}
	
	@Override
	public int compareTo(WindowsMessage message) {
		long inputTimeoutEnd = message.getTimeoutEnd();
		if(timeoutEnd < inputTimeoutEnd) {
			return -1;
		}
		
		if(timeoutEnd > inputTimeoutEnd) {
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Encodes the message as the bytes to send.
	 */
	public abstract byte[] toMessage();
}
