/*
 * Describes which recipients a message goes to through device, consumer, tag and platform lists,
 * and counts how many of those criteria were supplied. The lists are kept as the very objects
 * passed in, not copied.
 */
package com.ibm.pushworks.server.beans;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Target object.
 * You can specify which devices will receive the message via this object.
 */
public class Target {
	private List<String> deviceIds;
	private List<String> consumerIds;
	private List<String> tagNames;
	private List<String> platforms;
	
	/**
	 * Hidden from Jackson. The constructor yields 0 to 4, one for each non-empty list, and each
	 * setter call adds one more.
	 */
	@JsonIgnore
	private int targetCount;
	@JsonIgnore
	private boolean andFilterCriteria;
	
	public Target(){}
	
	@JsonCreator
	public Target(Map<String,Object> properties){
		Object temp = properties.get("deviceIds");
		if(temp != null && temp instanceof List){
			// The cast is unchecked, so non-String elements pass through until a caller reads them
			// as String.
			this.deviceIds = (List<String>)temp;
			if(this.deviceIds != null && this.deviceIds.size() > 0){
				// Empty lists are stored but not counted: deviceIds ["d1"] with tagNames [] gives
				// a count of 1.
				targetCount++;
			}
		}
		temp = properties.get("consumerIds");
		if(temp != null && temp instanceof List){
			this.consumerIds = (List<String>)temp;
			if(this.consumerIds != null && this.consumerIds.size() > 0){
				targetCount++;
			}
		}
		temp = properties.get("tagNames");
		if(temp != null && temp instanceof List){
			this.tagNames = (List<String>)temp;
			if(this.tagNames != null && this.tagNames.size() > 0){
				targetCount++;
			}
		}	
		temp = properties.get("platforms");
		if(temp != null && temp instanceof List){
			this.platforms = (List<String>)temp;
			if(this.platforms != null && this.platforms.size() > 0){
				targetCount++;
			}
		}	
	}

	public List<String> getDeviceIds() {
		return deviceIds;
	}

	public void setDeviceIds(List<String> deviceIds) {
		this.deviceIds = deviceIds;
		// Counts the call itself, even for a null or empty list, so setting the same list twice
		// raises the count by two.
		targetCount++;
	}

	public List<String> getConsumerIds() {
		return consumerIds;
	}

	public void setConsumerIds(List<String> consumerIds) {
		this.consumerIds = consumerIds;
		targetCount++;
	}

	public List<String> getTagNames() {
		return tagNames;
	}

	public void setTagNames(List<String> tagNames) {
		this.tagNames = tagNames;
		targetCount++;
	}

	public List<String> getPlatforms() {
		return platforms;
	}

	public void setPlatforms(List<String> platforms) {
		this.platforms = platforms;
		targetCount++;
	}


	@JsonIgnore
	public int getTargetCount() {
		return targetCount;
	}


	@JsonIgnore
	public boolean isAndFilterCriteria() {
		return andFilterCriteria;
	}

	/**
	 * @param andFilterCriteria the andFilterCriteria to set
	 */
	@JsonIgnore
	public void setAndFilterCriteria(boolean andFilterCriteria) {
		this.andFilterCriteria = andFilterCriteria;
	}
	
}
