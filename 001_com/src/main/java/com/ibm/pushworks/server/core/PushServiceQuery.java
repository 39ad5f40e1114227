/*
 * Wraps the settings collected by a PushServiceQueryBuilder into a query object and turns the
 * queried entity class into a store-specific selector string. Each package-private accessor reads
 * the builder again on every call, so the query reflects whatever the builder holds at that moment
 * rather than a copy taken at construction. Subclasses supply one selector method per entity kind,
 * and selector() chooses among them by comparing find() with the entity classes. Params gathers
 * the key names shared by the params map and by nested field paths.
 */
package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.entities.PushApplication;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.entities.PushEnvironment;
import com.ibm.pushworks.server.entities.PushMessage;
import com.ibm.pushworks.server.entities.PushMessageStatus;
import com.ibm.pushworks.server.entities.PushTag;
import com.ibm.pushworks.server.result.filter.PredicateBuilder;

import java.util.List;
import java.util.Map;

public abstract class PushServiceQuery<F> {

	/**
	 * Sole holder of the query's state; every accessor delegates to it, so it must be non-null
	 * before any accessor is used.
	 */
	private PushServiceQueryBuilder<F> builder = null;

	/**
	 * Package-private, so only classes in this package can create or subclass a query.
	 */
	PushServiceQuery(PushServiceQueryBuilder<F> builder) {
		this.builder = builder;
	}

	Class<F> find() {
		return builder.find();
	}

	List<String> fields() {
		return builder.fields();
	}

	Map<String, Object> params() {
		return builder.params();
	}

	String count() {
		return builder.count();
	}

	int offset() {
		return builder.offset();
	}

	int size() {
		return builder.size();
	}

	PredicateBuilder filter() {
		return builder.filter();
	}

	/**
	 * Classes are compared by identity, so a subclass of an entity class does not match its
	 * branch; any class not listed, including a null find(), falls through to the subscription
	 * selector. Example: find() == PushTag.class returns buildTagSelector().
	 */
	String selector() {
		String selector = "";
		Class<F> find = find();
		if (find == PushApplication.class) {
			selector = buildAppSelector();
		} else if (find == PushEnvironment.class) {
			selector = buildEnvSelector();
		} else if (find == PushTag.class) {
			selector = buildTagSelector();
		} else if (find == PushDevice.class) {
			selector = buildDeviceSelector();
		} else if (find == PushMessageStatus.class) {
			selector = buildMessageStatusSelector();
		} else if (find == PushMessage.class) {
			selector = buildMessageSelector();
		} else {
			selector = buildSubscriptionSelector();
		}
		return selector;
	}

	abstract String buildAppSelector();

	abstract String buildEnvSelector();

	abstract String buildTagSelector();

	abstract String buildDeviceSelector();

	abstract String buildSubscriptionSelector();

	abstract String buildMessageSelector();

	abstract String buildMessageStatusSelector();

	/**
	 * MSGSTATUS and STATUS share the value "status", so setting both in one params map keeps only
	 * the one put last.
	 */
	public interface Params {

		// Default fields
		public static final String ID = "id";
		public static final String TYPE = "mfpEntityType";
		public static final String NAME = "name";
		public static final String APPID = "applicationId";
		// Env specific
		public static final String ENVID = "environmentId";
		// Criteria params specific
		public static final String MSGID = "messageId";
		public static final String MSGSTATUS = "status";
		public static final String BATCH_NUMBER = "batchNumber";
		public static final String USERIDS = "userIds";
		public static final String DEVICEIDS = "deviceIds";
		public static final String PLATFORMS = "platforms";
		public static final String TAGNAMES = "tagNames";
		// Subscription specific
		public static final String DEVICEID = "deviceId";
		public static final String USERID = "userId";
		public static final String STATUS = "status";
		public static final String TAGNAME = "tagName";

		// Device specific
		public static final String PLATFORM = "platform";
		public static final String TOKEN = "token";
		public static final String STATE = "state";
		public static final String OPTIONS = "options";
		public static final String ALIAS = "alias";
		public static final String KEY = "key";

		// Message Status specific
		public static final String APP_DOT_NAME = "application." + NAME;
		public static final String DEVICE_DOT_ID = "device." + ID;
		public static final String DEVICE_DOT_APPID = "device." + APPID;
		public static final String DEVICE_DOT_ENVID = "device." + ENVID;
		public static final String DEVICE_DOT_DEVICEID = "device." + DEVICEID;
		public static final String DEVICE_DOT_DEVICESTATUS = "device." + STATUS;
		public static final String DEVICE_DOT_PLATFORM = "device." + PLATFORM;
		public static final String DEVICE_DOT_TOKEN = "device." + TOKEN;
		public static final String DEVICE_DOT_KEY = "device." + KEY;

	}

}
