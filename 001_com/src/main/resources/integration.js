/*
 * The server API of adapter scripts. JavaScriptManager runs this file once into the global scope
 * that every adapter scope inherits. Each WL.Server function hands on to the method of the same
 * name of JavaScriptIntegrationLibraryImplementation, and the backend calls run as dynamic
 * procedures of the calling procedure, through the invoker of their connection type.
 */
var WL = {
	Server : {},
	Logger : {}
};

(function() {
	var impl = new Packages.com.ralsalor.integration.js.JavaScriptIntegrationLibraryImplementation();

	function invokeBackend(name, invoker, options) {
		return impl.invokeDynamicProcedure(name, invoker, [ options ]);
	}

	function forward(target, names) {
		for (var i = 0; i < names.length; i++) {
			(function(name) {
				target[name] = function() {
					return impl[name].apply(impl, arguments);
				};
			})(names[i]);
		}
	}

	forward(WL.Logger, [ "info", "debug", "warn", "error", "warnGlobal" ]);

	forward(WL.Server, [ "getCurrentRequestId", "getRalsalorConfiguration", "setUserIdentity", "getDeviceIdentity",
			"createEventSource", "createSQLStatement", "getUserSubscription", "submitNotification", "broadcastNotification",
			"subscribeSMS", "unsubscribeSMS", "signSoapMessage", "validateSignature", "logActivity", "setApplicationContext",
			"getClientDeviceContext", "getEventHandlersByContextSource", "setEventHandlers", "removeEventHandlers",
			"logEventHandlerCalled", "updateAnalyticsContext", "getBeaconsAndTriggers", "addResponseHeader" ]);

	/* Without a realm, the user realm of the current procedure's security test. */
	WL.Server.getUserIdentity = function(realm) {
		return impl.getUserIdentity(realm || null);
	};

	WL.Server.invokeHttp = function(options) {
		return invokeBackend("invokeHttp", new Packages.com.ralsalor.adapters.http.HTTP(), options);
	};

	/* options: preparedStatement (from createSQLStatement) and parameters. */
	WL.Server.invokeSQLStatement = function(options) {
		return invokeBackend("invokeSQLStatement", new Packages.com.ralsalor.adapters.sql.SQLQuery(), options);
	};

	/* options: procedure (its name) and parameters. */
	WL.Server.invokeSQLStoredProcedure = function(options) {
		return invokeBackend("invokeSQLStoredProcedure", new Packages.com.ralsalor.adapters.sql.SQLStoredProcedure(), options);
	};

	/* The other connection types, each through its invoker, with options as it reads them: SAP FunctionName and
	   Imports; NW Gateway CollectionName, Keys, Select, Expand, Property, Filter, Top, Skip and Content, or Function,
	   Method, Keys and Parameters; JMS destination (a JNDI name), message (body and properties) and ttl, and to
	   wait for the answer on a temporary queue (JMSReplyTo) timeout in seconds. */
	var invokers = {
		invokeCastIron : Packages.com.ralsalor.adapters.ci.CastIron,
		invokeSAP : Packages.com.ralsalor.adapters.sap.SAPProcedure,
		invokeNWGatewayRead : Packages.com.ralsalor.adapters.nwgateway.BOProvider,
		invokeNWGatewayCreate : Packages.com.ralsalor.adapters.nwgateway.BOCreator,
		invokeNWGatewayUpdate : Packages.com.ralsalor.adapters.nwgateway.BOUpdater,
		invokeNWGatewayDelete : Packages.com.ralsalor.adapters.nwgateway.BODestructor,
		invokeNWGatewayFunction : Packages.com.ralsalor.adapters.nwgateway.FunctionInvoker,
		invokeJMSProducer : Packages.com.ralsalor.adapters.jms.JMSSynchronousProducer,
		invokeJMSProducerConsumer : Packages.com.ralsalor.adapters.jms.JMSSynchronousProducerConsumer
	};
	for ( var name in invokers) {
		(function(name, invokerClass) {
			WL.Server[name] = function(options) {
				return invokeBackend(name, new invokerClass(), options);
			};
		})(name, invokers[name]);
	}

	/* invocationData: adapter, procedure and parameters; the call joins the current request. */
	WL.Server.invokeProcedure = function(invocationData) {
		var qName = new Packages.com.ralsalor.server.integration.api.ProcedureQName(invocationData.adapter, invocationData.procedure);
		var parameters = Packages.com.ibm.json.java.JSONArray.parse(JSON.stringify(invocationData.parameters || []));
		var result = impl.getDataAccessService().invokeProcedure(qName, parameters, impl.getCurrentRequestId());
		return JSON.parse(String(result.toJSON()));
	};

	/* The HTTP request of the client that called the procedure. */
	WL.Server.getClientRequest = function() {
		return Packages.com.ralsalor.core.auth.impl.AuthenticationContext.getCurrentRequest();
	};

	/* The notification of the text for every platform, as the push service's settings: badge and payload. */
	WL.Server.createDefaultNotification = function(notificationText, badge, customPayload) {
		var payload = customPayload || {};
		return {
			APNS : { badge : badge, alert : notificationText, payload : payload, sound : "" },
			GCM : { alert : notificationText, badge : badge, payload : payload },
			MPNS : { raw : { payload : payload }, tile : { title : notificationText, count : badge } },
			SMS : { text : notificationText }
		};
	};

	/*
	 * Sends to every device that the user subscribed to the event source: options are the notification, or
	 * with a badge the alert, badge, payload, sound and activateButtonLabel of a default notification.
	 */
	WL.Server.notifyAllDevices = function(userSubscription, options) {
		var notification = options;
		if (options.badge !== undefined) {
			notification = WL.Server.createDefaultNotification(options.alert, options.badge, options.payload);
			notification.APNS.sound = options.sound || "";
			notification.GCM.sound = options.sound || "";
			notification.APNS.actionKey = options.activateButtonLabel;
		}
		var devices = userSubscription.delegate.getDeviceSubscriptions();
		for (var i = 0; i < devices.length; i++) {
			impl.submitNotification(notification, devices[i]);
		}
	};

	/* Sends a message of the push service ({message, target, settings}) to the devices of the application. */
	WL.Server.sendMessage = function(applicationId, notificationOptions) {
		return impl.submitNotification(notificationOptions, String(applicationId));
	};
})();

/* An event handler: handler is called with each event whose fields equal those of the filter. */
WL.Server.createEventHandler = function(filter, handler) {
	return { filter : filter || {}, handler : handler };
};

/* The handlers that WL.Server.setEventHandlers set for the source of the current event and that match it. */
function __matchingEventHandlers(event) {
	var handlers = WL.Server.getEventHandlersByContextSource() || [];
	var matching = [];
	for (var i = 0; i < handlers.length; i++) {
		var matches = true;
		for ( var key in handlers[i].filter) {
			matches = matches && String(handlers[i].filter[key]) == String(event[key]);
		}
		if (matches) {
			matching.push(handlers[i]);
		}
	}
	return matching;
}

/* EventRouter.routeEvents: every matching handler of the event (events of the apps and SMS). */
function __processEvent(event) {
	var handlers = __matchingEventHandlers(event);
	for (var i = 0; i < handlers.length; i++) {
		WL.Server.logEventHandlerCalled(event, String(handlers[i].handler.name));
		handlers[i].handler(event);
	}
	return {};
}

/* EventRouter.handleEvent: the answer of the first matching handler (USSD's content and isLastMsg). */
function __processEventSync(event) {
	var handlers = __matchingEventHandlers(event);
	if (handlers.length == 0) {
		return {};
	}
	WL.Server.logEventHandlerCalled(event, String(handlers[0].handler.name));
	return handlers[0].handler(event);
}
