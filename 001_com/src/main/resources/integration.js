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
	   Method, Keys and Parameters. */
	var invokers = {
		invokeCastIron : Packages.com.ralsalor.adapters.ci.CastIron,
		invokeSAP : Packages.com.ralsalor.adapters.sap.SAPProcedure,
		invokeNWGatewayRead : Packages.com.ralsalor.adapters.nwgateway.BOProvider,
		invokeNWGatewayCreate : Packages.com.ralsalor.adapters.nwgateway.BOCreator,
		invokeNWGatewayUpdate : Packages.com.ralsalor.adapters.nwgateway.BOUpdater,
		invokeNWGatewayDelete : Packages.com.ralsalor.adapters.nwgateway.BODestructor,
		invokeNWGatewayFunction : Packages.com.ralsalor.adapters.nwgateway.FunctionInvoker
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
})();
