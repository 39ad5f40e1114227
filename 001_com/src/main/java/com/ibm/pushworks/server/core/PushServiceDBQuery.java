/*
 * Maps a query's parameters, count field and filter onto the name of a JPA named query. On some
 * paths with a search filter it instead builds an inline JPQL prefix that the filter's predicate
 * builder completes. Each build…Selector method looks at the key set of params(), at whether
 * count() is null and, on some paths, at whether filter() is null, and returns at the first
 * matching branch. The order of the checks therefore decides which query wins when several keys
 * are present. The store later binds params() to the returned string after turning dots in the
 * keys into underscores.
 */
package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.result.filter.sql.DevicePredicateSQLBuilder;
import com.ibm.pushworks.server.result.filter.sql.SubscriptionPredicateSQLBuilder;
import com.ibm.pushworks.server.result.filter.sql.TagPredicateSQLBuilder;

import java.util.Set;

/**
 * F passes through unchanged to PushServiceQuery; this subclass only chooses selectors, and it
 * reads all query state through params(), count() and filter().
 */
public class PushServiceDBQuery<F> extends PushServiceQuery<F> {
    
        private static final PushWorksLogger logger = new PushWorksLogger(PushServiceDBQuery.class,BaseLogger.MessagesBundles.CORE);
	/**
	 * Package-private; in the code shown, its only creator is PushServiceDBQueryBuilder.build().
	 */
	PushServiceDBQuery(PushServiceQueryBuilder<F> builder) {
		super(builder);
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceQuery#buildMessageSelector()
	 */
	@Override
	String buildMessageSelector() {
		Set<String> params = params().keySet();
		// A null count() means rows are fetched; any non-null value selects the count query,
		// whatever the parameters.
		if (count() == null) {
			// The combined check must come before the messageId-only one, or a query with both
			// keys would lose its application constraint. Example: keys {messageId, applicationId}
			// give getByIdAndAppId, {messageId} alone gives getById, and anything else, including
			// an empty map, falls to getByAppId.
			if (params.contains("messageId") && params.contains("applicationId"))
				return "PushMessage.getByIdAndAppId";
			if (params.contains("messageId"))
				return "PushMessage.getById";
			return "PushMessage.getByAppId";
		}
		return "PushMessage.getCountOfMessageByAppId";
	}

	@Override
	String buildMessageStatusSelector() {
		Set<String> params = params().keySet();
		// Unlike the other selectors, this one consults neither count() nor filter(); only the
		// presence of applicationId chooses between the two named queries.
		if (params.contains("applicationId"))
			return "PushMessageStatus.getByIdAndAppId";
		return "PushMessageStatus.getById";
		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceQuery#buildAppSelector()
	 */
	@Override
	String buildAppSelector() {
		Set<String> params = params().keySet();
		String selectorString;
		// Only the presence of the key matters, not its value; a name mapped to null still selects
		// getById.
		if (params.contains("name")) {
			selectorString = "PushApplication.getById";
			logger.debug("buildAppSelector()","selectorString is " + selectorString);
			return selectorString;
		}
		selectorString = "PushApplication.getAll";
		logger.debug("buildAppSelector()","selectorString is " + selectorString);
		return selectorString;
	}
	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceQuery#buildEnvSelector()
	 */
	@Override
	String buildEnvSelector() {
		Set<String> params = params().keySet();
		String selectorString;
		// application.name is tested first, so keys {application.name, name} select the
		// per-application list rather than a single environment.
		if (params.contains("application.name")) {
			selectorString = "PushEnvironment.getEnvironmentsOfApp";
			logger.debug("buildEnvSelector()","selectorString is " + selectorString);
			return selectorString;
		}
		else if (params.contains("name")) {
			selectorString = "PushEnvironment.getById";
			logger.debug("buildEnvSelector()","selectorString is " + selectorString);
			return selectorString;
		}
		selectorString = "PushEnvironment.getAll";
		logger.debug("buildEnvSelector()","selectorString is " + selectorString);
		return selectorString;
	}

	@Override
	String buildTagSelector() {
		Set<String> params = params().keySet();
		String selectorString;
		if (count() == null)
		{
			// A tag name overrides any filter: keys {name} with a filter set still return
			// Tag.getByName.
			if (params.contains("name")) {
				selectorString = "Tag.getByName";
				logger.debug("buildTagSelector()","selectorString is " + selectorString);
				return selectorString;
			}
	
			if (filter() == null) {
				selectorString = "Tag.getAll";
				logger.debug("buildTagSelector()","selectorString is " + selectorString);
				return selectorString;
			}
	
			// if we reach here, we have params in filter and we have to provide
			// our own selector
			selectorString= "SELECT t FROM PushTag t WHERE t.application.name = :application_name AND " ;
			logger.debug("buildTagSelector()","selectorString is " + selectorString);
			// The prefix binds :application_name, which the store fills from the params key
			// application.name after replacing the dot. The prefix ends in AND, so the
			// TagPredicateSQLBuilder has to append at least one condition; the cast throws
			// ClassCastException if filter() holds another builder type.
			return ((TagPredicateSQLBuilder)filter()).build(selectorString);
		
		}
		else
		{
			// Any non-null count value gives this same named query; the count field itself is not
			// examined.
			selectorString = "Tag.getCountOfDeviceByAppId";
			logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
			return selectorString;	
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceQuery#buildDeviceSelector()
	 */
	@Override
	String buildDeviceSelector() {
		Set<String> params = params().keySet();
		String selectorString;
		// For row lookups, the plural list keys are checked first, then applicationId together
		// with the single-value keys, then the fallbacks that need no application.
		if (count() == null) {
			/*
			 * Determine query based on the filter parameters
			 */
			if (params.contains("userIds") || params.contains("deviceIds") || params.contains("platforms")) {
				// Among the list keys, userIds has priority, then deviceIds, then platforms.
				// Example: keys {deviceIds, platforms} return PushDevice.getByIds.
				if (params.contains("userIds"))
					{
						selectorString = "PushDevice.getByConsumerIds";
						logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
						return selectorString;
					}
				if (params.contains("deviceIds")) 
					{
					selectorString = "PushDevice.getByIds";
					logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
					return selectorString;
					}
				selectorString = "PushDevice.getByPlatforms";
				logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
				return selectorString;
			}

			/*
			 * If the filters contain the application
			 */
			if (params.contains("applicationId")) {
				// With an application, deviceId beats userId, which beats token; the filter is
				// only consulted once none of those keys is present.
				if (params.contains("deviceId")) {
					selectorString = "PushDevice.getById";
					logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
					return selectorString;
				}
				if (params.contains("userId")) {
					selectorString = "PushDevice.getByConsumerId";
					logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
					return selectorString;
				}
				if (params.contains("token")) 
				{
					selectorString = "PushDevice.getDeviceByAppIdAndToken";
					logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
					return selectorString;
				}

				// if filter is null return all devices registered with provided application otherwise filter will handle this.
				if (filter() == null) 
				{
					selectorString = "PushDevice.getAll";
					logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
					return selectorString;
				}

				// if we reach here, we have params in filter and we have to provide
				// our own selector

				selectorString = "SELECT d FROM PushDevice d WHERE (d.environmentId = :applicationId OR d.applicationId = :applicationId) AND ";
				logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
				// The prefix binds the single :applicationId against both environmentId and
				// applicationId, so one value matches either column. The DevicePredicateSQLBuilder
				// held in filter() completes the condition after the trailing AND.
				return ((DevicePredicateSQLBuilder)filter()).build(selectorString);
			}
            
			// Reached only when there is no list key and no applicationId; token then selects by
			// token, and otherwise the device-id query is used.
			if (params.contains("token")) 
			{
				selectorString = "PushDevice.getByToken";
				logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
				return selectorString;	
			}
			
			selectorString = "PushDevice.getDevicesByDeviceID";
			logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
			return selectorString;
		}

		// count() is known to be non-null here, so equals cannot throw; its value names what to
		// count. userId counts distinct users, deviceId or id count distinct devices, and any
		// other value counts rows by d.id.
		String count = count();
		if (count.equals("userId")) {
			
				// platform narrows the count; with a filter, the inline prefix binds both
				// :applicationId and :platform and the filter's predicates complete it.
				if (params.contains("platform"))
				{
					if(filter() == null)
					{
						
						selectorString = "PushDevice.getCountOfDeviceByAppIdAndPlatform";
						logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
						return selectorString;
					}
					else
					{
						selectorString = "SELECT COUNT(DISTINCT d.userId) FROM PushDevice d WHERE d.applicationId = :applicationId AND d.platform = :platform AND ";
						logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
						return ((DevicePredicateSQLBuilder)filter()).build(selectorString);
					}
				}
				else
				{
					if(filter() == null)
					{
						selectorString = "PushDevice.getCountOfUsersByAppId";
						logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
						return selectorString;
					}
					else
					{
						selectorString = "SELECT COUNT(DISTINCT d.userId) FROM PushDevice d WHERE d.applicationId = :applicationId AND ";
						logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
						return ((DevicePredicateSQLBuilder)filter()).build(selectorString);
					}
				}
		
		}
		
		// Both deviceId and id take this branch and count DISTINCT d.deviceId, so two rows sharing
		// one deviceId count once.
		if (count.equals("deviceId") || count.equals("id"))
		{
			if (params.contains("platform"))
			{
				if(filter() == null)
				{
					
					selectorString = "PushDevice.getCountOfUsersByAppIdAndPlatform";
					logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
					return selectorString;
				}
				else
				{
					selectorString = "SELECT COUNT(DISTINCT d.deviceId) FROM PushDevice d WHERE d.applicationId = :applicationId AND d.platform = :platform AND ";
					logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
					return ((DevicePredicateSQLBuilder)filter()).build(selectorString);
				}
			}
			else
			{
				if(filter() == null)
				{
					
					selectorString = "PushDevice.getCountOfDeviceByAppIdDeviceId";
					logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
					return selectorString;
				}
				else
				{
					selectorString = "SELECT COUNT(DISTINCT d.deviceId) FROM PushDevice d WHERE d.applicationId = :applicationId AND ";
					logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
					return ((DevicePredicateSQLBuilder)filter()).build(selectorString);
				}
			}
		}
		
		
		// This is the fallback for any other count value, for example "token": rows are counted by
		// d.id without DISTINCT.
		if(filter() == null)
		{
		   selectorString = "PushDevice.getCountOfDeviceByAppId";
		   logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
		   return selectorString;
		}
		else
		{
			selectorString = "SELECT COUNT(d.id) FROM PushDevice d WHERE d.applicationId = :applicationId AND ";
			logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
			return ((DevicePredicateSQLBuilder)filter()).build(selectorString);
		}
	}
	
	/**
	 * Logs the chosen selector under the subscription label and returns it unchanged, so each
	 * branch below can log and return in one expression.
	 */
	private String logSubSelectorResult(String res)
	{
		String selectorString = res;
		logger.debug("buildSubscriptionSelector()","selectorString is " + selectorString);
		return selectorString;
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceQuery#buildSubscriptionSelector()
	 */
	@Override
	String buildSubscriptionSelector() {
		Set<String> params = params().keySet();

		// For row lookups, any plural key (userIds, deviceIds, tagNames, platforms) sends the
		// query to the tag-list family, where device.applicationId only switches to the AppId
		// variants.
		if (count() == null) {
			/*
			 * Determine query based on the filter parameters
			 */
			if (params.contains("userIds") || params.contains("deviceIds") || params.contains("tagNames") || params.contains("platforms")) {
				if (params.contains("device.applicationId")) {
					// Both ids together are tested before either one alone. Example: keys
					// {device.applicationId, deviceIds, platforms} give
					// getByAppIdAndDeviceIdsAndTags, and {tagNames} alone gives getByTags.
					if (params.contains("deviceIds") && params.contains("userIds"))
						return logSubSelectorResult("PushSubscription.getByAppIdAndDeviceIdsAndUserIdsAndTags");
					else if (params.contains("deviceIds"))
						return logSubSelectorResult("PushSubscription.getByAppIdAndDeviceIdsAndTags");
					else if (params.contains("userIds"))
						return logSubSelectorResult("PushSubscription.getByAppIdAndUserIdsAndTags");
					else 
						return logSubSelectorResult("PushSubscription.getByAppIdAndTags");
				} else {
					if (params.contains("deviceIds") && params.contains("userIds"))
						return logSubSelectorResult("PushSubscription.getByDeviceIdsAndUserIdsAndTags");
					else if (params.contains("deviceIds"))
						return logSubSelectorResult("PushSubscription.getByDeviceIdsAndTags");
					else if (params.contains("userIds"))
						return logSubSelectorResult("PushSubscription.getByUserIdsAndTags");
					else 
						return logSubSelectorResult("PushSubscription.getByTags");
				}
			}

			/*
			 * If the filters contain the application
			 */
			if (params.contains("device.applicationId")) {

				// query by tagName
				if (params.contains("tagName")) {
					// Within a tag lookup, device.deviceId and userId each add a constraint; keys
					// {device.applicationId, tagName, userId} give getByTagAndUser.
					if (params.contains("device.deviceId")) {
						if (params.contains("userId"))
							return logSubSelectorResult("PushSubscription.getByTagAndDeviceAndUser");
						return logSubSelectorResult("PushSubscription.getByTagAndDevice");
					}

					if (params.contains("userId"))
						return logSubSelectorResult("PushSubscription.getByTagAndUser");

					return logSubSelectorResult("PushSubscription.getByTag");
				}

				// Without tagName, userId is checked before device.deviceId, so having both keys
				// yields getByDeviceAndUser and not getByDevice.
				if (params.contains("userId")) {
					if (params.contains("device.deviceId"))
						return logSubSelectorResult("PushSubscription.getByDeviceAndUser");
					return logSubSelectorResult("PushSubscription.getByUser");
				}

				if (params.contains("device.deviceId"))
					return logSubSelectorResult("PushSubscription.getByDevice");

				// we don't have a tag name, if filter is null return all subs
				// registered with provided application
				// otherwise filter will handle this.
				if (filter() == null) 
					return logSubSelectorResult("PushSubscription.getAll");

				// if we reach here, we have params in filter and we have to provide
				// our own selector
				String selectorString = "SELECT s FROM PushSubscription s WHERE (s.device.environmentId = :device_applicationId OR s.device.applicationId = :device_applicationId) AND ";
				logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
				// The parameter is bound as :device_applicationId from the key
				// device.applicationId and matches either the device's environmentId or its
				// applicationId. The SubscriptionPredicateSQLBuilder appends its conditions after
				// the trailing AND.
				return ((SubscriptionPredicateSQLBuilder)filter()).build(selectorString);
			}
			/*
			 * Without an application, query by device-id if present.
			 */
			if (params.contains("device.deviceId")) {
				// With neither device.applicationId nor a list key, device.deviceId picks this
				// query; everything else, including an empty map, falls to getByUserIdAndTag.
				return logSubSelectorResult("PushSubscription.getDevicesByDeviceIdAndUserIdAndTag");
			}
			return logSubSelectorResult("PushSubscription.getByUserIdAndTag");
		}

		String count = count();
		// For counts, device.deviceId counts devices, optionally per device.platform. userId
		// counts users, with device.platform taking priority over tagName.
		if (count.equals("device.deviceId")) {
			if (params.contains("device.platform"))
				return logSubSelectorResult("PushSubscription.getCountOfDevicesByPlatform");
			else
				return logSubSelectorResult("PushSubscription.getCountOfDevices");
		} else {
			if (count.equals("userId")) {
				if (params.contains("device.platform"))
				{
					return logSubSelectorResult("PushSubscription.getCountOfUsersByPlatform");
				}
				else
				{
					if (params.contains("tagName"))
					{
						return logSubSelectorResult("PushSubscription.getCountOfUsersOfTagSubscription");
					}
					return logSubSelectorResult("PushSubscription.getCountOfUsers");
				}
			}

			// Any other count value counts subscriptions: by tag when tagName is present,
			// otherwise per application, and only this last path consults the filter.
			if (params.contains("tagName")) {
				return logSubSelectorResult("PushSubscription.getCountOfSubscriptionByTag");
			}

			if(filter() == null)
			  return logSubSelectorResult("PushSubscription.getCountOfSubscriptionByAppId");
			else
			{
				String selectorString = "SELECT COUNT(s.id) FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND ";
				logger.debug("buildDeviceSelector()","selectorString is " + selectorString);
				// This prefix filters on s.device.applicationId only, not on environmentId as the
				// row query above does; the filter completes it after AND.
				return ((SubscriptionPredicateSQLBuilder)filter()).build(selectorString);
			}
				
		}
	}
}
