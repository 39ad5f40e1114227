package com.ibm.pushworks.server.core;

import com.google.gson.Gson;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.PushServiceCloudantStore.CloudantQueryIndexOperation;
import com.ibm.pushworks.server.core.PushServiceCloudantStore.CombinationOperator;
import com.ibm.pushworks.server.core.PushServiceCloudantStore.IndexOperator;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.result.filter.cloudant.DevicePredicateCloudantBuilder;
import com.ibm.pushworks.server.result.filter.cloudant.SubscriptionPredicateCloudantBuilder;
import com.ibm.pushworks.server.result.filter.cloudant.TagPredicateCloudantBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.ibm.pushworks.server.core.PushServiceCloudantStore.buildQueryString;

public class PushServiceCloudantQuery<F> extends PushServiceQuery<F> {
	
	private static final PushWorksLogger logger = new PushWorksLogger(
			PushServiceCloudantQuery.class,
			BaseLogger.MessagesBundles.CORE);

	PushServiceCloudantQuery(PushServiceQueryBuilder<F> builder, Gson gson) {
		super(builder);
	}
	
	@Override
	String buildAppSelector() {
		Selector appSelector = new Selector("PushApplication");
		
		//The parameters of the query
		Set<String> paramNames = params().keySet();
		
		//Check if the query has application name
		if(paramNames.contains("name")){
			appSelector.addCondition("name", (String) params().get("name"));
		}
		
		String selectorString = appSelector.toString();
		logger.debug("buildAppSelector()", "selectorString is "+selectorString);
		return selectorString;
	}
	
	@Override
	String buildEnvSelector() {
		Selector envSelector = new Selector("PushEnvironment");

		//The parameters of the query
		Set<String> paramNames = params().keySet();

		if (paramNames.contains("application.name")) {
			// Matches environments whose application name equals the given application name
			envSelector.addCondition("application.name", (String) params().get("application.name"));
		} else if(paramNames.contains("name") ){
			// This is when it's looking up just by environment names
			envSelector.addCondition("name", (String) params().get("name"));
		}

		String selectorString = envSelector.toString();
		logger.debug("buildEnvSelector()", "selectorString is "+selectorString);
		return selectorString;
	}

	@Override
	String buildTagSelector() {
		Selector tagSelector = new Selector("PushTag");
		
		//The parameters of the query 
		Set<String> paramNames = params().keySet();
		
		if(paramNames.contains("application.name")){
			tagSelector.addCondition("application.name", (String)params().get("application.name"));
		}
		
		if(paramNames.contains("name")){
			tagSelector.addCondition("name", (String)params().get("name"));
		}
		
		if ((TagPredicateCloudantBuilder)this.filter() != null) {
			tagSelector.addCondition(((TagPredicateCloudantBuilder)filter()).build());
		}
		
		String selectorString = tagSelector.toString();
		
		logger.debug("buildTagSelector()", "selectorString  is "+selectorString);
		return selectorString;
	}

	@Override
	String buildDeviceSelector() {
		Selector deviceSelector = new Selector("PushDevice");

		//The parameters of the query
		Set<String> paramNames = params().keySet();

		if (paramNames.contains("userIds") || paramNames.contains("deviceIds") || paramNames.contains("platforms")) {
			// AQP
			deviceSelector.addCondition(getOrForParamNames((String)params().get("applicationId"), "applicationId", "environmentId"));
			deviceSelector.addCondition("status", 0);
			
			// only one of these entities can exist, hence if else approach
			if(paramNames.contains("userIds")) {
				List<String> paramValues = (List<String>)params().get("userIds");
				deviceSelector.addCondition(getOrForParamValues(paramValues, "userId"));
			} else if(paramNames.contains("deviceIds")) {
				List<String> paramValues = (List<String>)params().get("deviceIds");
				deviceSelector.addCondition(getOrForParamValues(paramValues, "deviceId"));
			} else {
				List<String> paramValues = new ArrayList<String>();
				List<Platform> platforms = (List<Platform>)params().get("platforms");
				for(Platform platform : platforms) {
					paramValues.add(platform.name());	
				}
				deviceSelector.addCondition(getOrForParamValues(paramValues, "platform"));
			}
		} else {
			if (paramNames.contains("applicationId")) {
				// Matches devices by application id or environment id
				deviceSelector.addCondition(getOrForParamNames((String)params().get("applicationId"), "applicationId", "environmentId"));
			}

			if ((DevicePredicateCloudantBuilder)this.filter() != null) {
				deviceSelector.addCondition(((DevicePredicateCloudantBuilder)filter()).build());
			}
			

			if (paramNames.contains("deviceId")) {
				deviceSelector.addCondition("deviceId", (String) params().get("deviceId"));
			}

			if (paramNames.contains("userId")) {
				deviceSelector.addCondition("userId", (String) params().get("userId"));
			}

			if (paramNames.contains("token")) {
				deviceSelector.addCondition("token", (String) params().get("token"));
			}
			
			if (paramNames.contains("platform")) {
				deviceSelector.addCondition("platform", ((Platform)params().get("platform")).name());
			}
		}
		String selectorString = deviceSelector.toString();
		
		logger.debug("buildDeviceSelector()", "selectorString  is "+selectorString);
		return selectorString;
	}

	@Override
	String buildSubscriptionSelector() {
		Selector subscriptionSelector = new Selector("PushSubscription");

		//The parameters of the query
		Set<String> paramNames = params().keySet();

		if (paramNames.contains("userIds") || paramNames.contains("deviceIds") || paramNames.contains("tagNames")) {
			//This is Audience Query Push(AQP) case
			if (paramNames.contains("device.applicationId")) {
				subscriptionSelector.addCondition(getOrForParamNames((String)params().get("device.applicationId"), "device.applicationId", "device.environmentId"));
			}

			if(paramNames.contains("tagNames")) {
				List<String> paramValues = (List<String>)params().get("tagNames");
				subscriptionSelector.addCondition(getOrForParamValues(paramValues, "tagName"));
			}

			if(paramNames.contains("deviceIds")) {
				List<String> paramValues = (List<String>)params().get("deviceIds");
				subscriptionSelector.addCondition(getOrForParamValues(paramValues, "device.deviceId"));
			}
			if(paramNames.contains("userIds")) {
				List<String> paramValues = (List<String>)params().get("userIds");
				subscriptionSelector.addCondition(getOrForParamValues(paramValues, "userId"));
			}

			subscriptionSelector.addCondition("device.status", 0);
		} else {
			if ((SubscriptionPredicateCloudantBuilder)this.filter() != null) {
				subscriptionSelector.addCondition(((SubscriptionPredicateCloudantBuilder)filter()).build());
			}

			if (paramNames.contains("tagName")) {
				subscriptionSelector.addCondition("tagName", (String) params().get("tagName"));
			}
			
			if (paramNames.contains("userId")) {
				subscriptionSelector.addCondition("userId", (String) params().get("userId"));
			}

			if (paramNames.contains("device.applicationId")) {
				subscriptionSelector.addCondition(getOrForParamNames((String)params().get("device.applicationId"), "device.applicationId", "device.environmentId"));
			}

			if (paramNames.contains("device.deviceId")) {
				subscriptionSelector.addCondition("device.deviceId", (String) params().get("device.deviceId"));
			}

			if (paramNames.contains("device.platform")) {
				subscriptionSelector.addCondition("device.platform", ((Platform)params().get("device.platform")).name());
			}

			String count = count();
			if(count != null && (count.equals("device.deviceId") || count.equals("userId"))) {
				subscriptionSelector.addExistsCondition("alias");
			}
		}

		String selectorString = subscriptionSelector.toString();
		logger.debug("buildSubscriptionSelector()", "selectorString for subscriptions is "+selectorString);
		return selectorString;
	}

	private static class Selector {
		private ArrayList<CloudantQueryIndexOperation> andConditions = new ArrayList<CloudantQueryIndexOperation>();

		public Selector(String type) {
			//Every selector must start with an entity type.
			andConditions.add(new CloudantQueryIndexOperation("mfpEntityType", IndexOperator.EQUAL_STRING, type));
		}

		public void addCondition(String paramName, String paramValue) {
			andConditions.add(new CloudantQueryIndexOperation(paramName, IndexOperator.EQUAL_STRING, paramValue));
		}

		public void addCondition(String paramName, int paramValue) {
			andConditions.add(new CloudantQueryIndexOperation(paramName, IndexOperator.EQUAL_NUMBER_BOOLEAN, paramValue + ""));
		}

		public void addCondition(CloudantQueryIndexOperation condition) {
			andConditions.add(condition);
		}

		public void addCondition(List<CloudantQueryIndexOperation>conditions) {
			andConditions.addAll(conditions);
		}

		public void addExistsCondition(String paramName) {
			// matches any string or number value, so entries without the field are left out
			andConditions.add(new CloudantQueryIndexOperation(paramName + ":" + "(["
					+ "\u0000 TO " + "\uFFFF]" + " OR " + "[-Infinity TO Infinity])"));
		}
		
		
		@Override
		public String toString() { 
			return buildQueryString(andConditions, CombinationOperator.AND); 
		}
	}

	private static CloudantQueryIndexOperation getOrForParamNames(String paramValue, String... paramNames) {

		ArrayList<CloudantQueryIndexOperation> orConditions = new ArrayList<CloudantQueryIndexOperation>();
		for(String paramName : paramNames) {
			orConditions.add(new CloudantQueryIndexOperation(paramName, IndexOperator.EQUAL_STRING, paramValue));
		}

		return new CloudantQueryIndexOperation(buildQueryString(orConditions, CombinationOperator.OR));
	}

	private static CloudantQueryIndexOperation getOrForParamValues(List<String> paramValues, String paramName) {

		ArrayList<CloudantQueryIndexOperation> orConditions = new ArrayList<CloudantQueryIndexOperation>();
		for(String paramValue : paramValues) {
			orConditions.add(new CloudantQueryIndexOperation(paramName, IndexOperator.EQUAL_STRING, paramValue));
		}

		return new CloudantQueryIndexOperation(buildQueryString(orConditions, CombinationOperator.OR));
	}

	@Override
	String buildMessageStatusSelector() {
		Selector appSelector = new Selector("PushMessageStatus");
		
		//The parameters of the query
		Set<String> paramNames = params().keySet();
		
		//Check if the query has message id
		if(paramNames.contains("messageId")){
			appSelector.addCondition("messageId", (String) params().get("messageId"));
		}

		//Check if the query has applicationId
		if (paramNames.contains("applicationId")) {
			appSelector.addCondition("applicationId", (String) params().get("applicationId"));
		}	
		
		String selectorString = appSelector.toString();
		logger.debug("buildMessageStatusSelector()", "selectorString is "+selectorString);
		return selectorString;
	}
	
	@Override
	String buildMessageSelector() {
		Selector appSelector = new Selector("PushMessage");
		
		//The parameters of the query
		Set<String> paramNames = params().keySet();
		
		//Check if the query has message id
		if(paramNames.contains("messageId")){
			appSelector.addCondition("messageId", (String) params().get("messageId"));
		}

		//Check if the query has applicationId
		if (paramNames.contains("applicationId")) {
			appSelector.addCondition("applicationId", (String) params().get("applicationId"));
		}	
		
		String selectorString = appSelector.toString();
		logger.debug("buildMessageSelector()", "selectorString is "+selectorString);
		return selectorString;
	}
	
}
