/*
 * Declares the message identifiers used for log output in the core package and binds them to one
 * message bundle. Loading Messages, or its nested logger class, runs the inherited catalog setup
 * with this bundle name and this class. The nested class's own static block makes that setup
 * happen even when code touches only logger fields. The identifiers are public static fields with
 * no initializer here, so each one stays null until something assigns it.
 */
package com.ralsalor.core;

import com.ralsalor.common.i18n.MessageCatalog;
import com.ralsalor.common.i18n.MessageId;

/**
 * Supplies only the bundle name and the identifier fields; the setup step itself is inherited from
 * MessageCatalog.
 */
public class Messages extends MessageCatalog{
	
	/**
	 * Bundle name handed to initializeMessages together with Messages.class; changing it changes
	 * where every identifier below is set up from.
	 */
	private static final String RESOURCE_BUNDLE_NAME = "com.ralsalor.core.messages";

	/**
	 * Runs the setup when the JVM initializes Messages, which happens on the first call to init or
	 * on the first use of any other static member of this class.
	 */
	static
	{
		init();
	}
	
	/**
	 * Package-private so the nested class can trigger the setup, and it returns the int result of
	 * initializeMessages unchanged. A call from logger first forces Messages to initialize, so if
	 * Messages was not yet loaded, the static block above runs initializeMessages and then this
	 * call runs it a second time.
	 */
	static int init()
	{
		return initializeMessages(RESOURCE_BUNDLE_NAME, Messages.class);
	}
	
	/**
	 * Private and empty, so no code outside this class can create an instance; the class serves
	 * only as a holder of static members and setup code.
	 */
	private Messages() {
		// Do not instantiate
	}
	
	////////////////////////
	// Logger messages
	////////////////////////
	public static class logger {
		/**
		 * One field per log message, all of type MessageId and declared in a single statement, so
		 * adding a message means adding one name to this list. Names are spelled exactly as
		 * written, with mixed case and underscores. Because the fields are neither final nor
		 * initialized here, they hold no value until assigned, and any code with access can
		 * reassign them.
		 */
		public static MessageId requestType_ignored, kerberosConfigurationInvalid, closeJMSSessionFailed, jmsConnectionException, jmsUnsupportedType, openLDAPFailed,
		closeLDAPFailed, userIdentityForAPIISNull, cannotConnectDatabase, cannotInvokeProcedure, parameterUnknown, parentURLPatterInvalid,
		parentValueCleaned, platformVersionUnknown, ajsxRequestException, nullIsInvalideEnabledParameter, applicationNotFound,
		applicationVersionNotified, applicationVersionDenied, clientDeviceIDUnknown, authenticityResponseNotTestable, procedureFailed, authenticityCheckFailedIgnored,
		browserRequestException, deleteAppResourceFolderFailed, unhandledException, cannotRecognize, notRecognized, logoutFailed,
		destroyOfPluginType, loginReamlFailed, errorBrowserRequest, authenticatorFailed, unexpectedExceptionLogout, kerberosConfigrationOutsideSpring,
		KerberosFileNotFound, ralsalorNotice, internalErrorGadgetRequest,	invalideEmailAddress, sendMessageFailed, couldNotLoadProperties, writeResponseFailed,
		syncFailed, destroyAdapterStateFailed, constructGadget, invokeProcedureFailed, readSkinFailed, vitalityBrowser, closeConnectionFailed, invokingProcedureError,
		parameters, causedBy, procedureRequireAuthentication, loadKeyStoreFailed, illeagalKeyStoreType, gatewayNotSpecified, ClassNotFoundException, e_errorMessage,
		missing_sharedUserId, authenticityCheckFailed, autoProvEnabled_noAuthenticity, failedToValidateApplication, envIsNotValid, appIdNull, invalidAppId,
		invalidPhoneNo, eventSourceNull, invalidEventSource, smsSubscribeSuccess, smsUnsubscribeSuccess, ssl_keystore, ssl_key, ssl_algo, ssl_AliasKeyManager, notSupported,
		pushNotificationUsingDeprecatedJson, deployAdapterSecurityTestFailed, eventsDiscarded, logEvents, failedHandlers, badVersionNumberReceived, updateDeviceContextFailed,
		analyticsNotProcessed, notificationAnalyticsNotProcessed, getTotalNumOfEntries, activityLogReceived, appRawReportsAreEnabled, appRawReportsAreDisabled,
		dataSourceDisabled, connectDatabaseError, reCreateSchemaWarning, reCreateSchemaWarning2, dbTypeNull, dbTypeFromJNDI, JNDIUnavailableWARN, failedGetConn,
		connectAsUserWillBeIgnored, remoteDisableAuthenticationFailure, sso_realmUnsupported, sso_loginModuleUnsupported, logMethodDeprecated, badInstanceId,
		DBUnavailableWARN, DBVersionMismatch, failedToReadHTTPResponse, sso_invalidStep, ssoDisabledInSimplifiedConfigButEnabledInLoginModule, ssoDeviceLoginModuleMissing,
		recommendedDecommissionTaskInterval, recommendedDecommissioningPeriod, invalidGatewayId, phoneNumberNull, invalidSourceSMSForAppContext, schemaDoubleQuotedError, 
		couldNotResolveSchema, newPushNotificationUsingDeprecatedJson, missingApplicationId, notificationFailed, applicationDeploymentFailed, ussdEmptyResponse,
		ussdNullResponse, ussdUnableToReadBody, ussdWrongType, ussdWarnWrongType, nullRuntimeContent, authenticatorFailed_message, stanaloneRuntimeMode,
		servlet_init_failed, errorSettingActiveUser, tokenCreatedSuccessfully, runtime_initTime, configuration_invalid_tokenTimeout, configuration_duplicate_realm, 
		configuration_duplicate_loginModule, configuration_duplicate_internalUser, configuration_missing_internalUser, configuration_missing_configurationFile,
		applicationDeploymentEnvironmentExists, inconsistentSsoStatus, developmentServerAuthenticityWarning, authenticityParameterMissingOrEmpty, cannot_delete_resource_dir,
		undefined_resource_dir, timeout_notification_error, compressionFailed, invalidPhoneNumber, phoneNumberError, authenticity_unsupported_environment, directUpdateError,
		resource_dir, null_context, set_sync_required, applicationDeploymentEnvironment, startingTransaction, deleteAdapterResourceFolderFailed, ilmtFile,
		ilmtUnusableDefaultOutputDir, ilmtFailedCreatingRecord, ilmtMissingLicenseRecord, ilmtDebug, ilmtFailedCreateLogger, ilmtOutputDir, ilmtOutputDirNotCompliant,
		ilmtFailedRetrievingInstancePath, handleBrowserFailed, ilmtDebugStackTrace, ilmtLoggerNotProperlyConfigured, adapterNotUpgraded, jaxrsAppNotFound, jaxrsAppNotInstantiatable,
		jaxrsAppNotExtendApplication, adapterNotFound, attributeStoreManager, attributeStoreManager_null, configuration_invalid_loginExpiration, 
		configuration_never_expire_not_allowed, too_fast_response, authorizationStoreError, authenticationContextSessionIsNull, was7_missing_web_setting, undefined_realm_in_scope,
		errorRegisteringClient, jaxrsHandleRequestError, unhandledException_external, rhinoDebuggerFailedToStart, rhinoDebuggerFailedToStartNoAdapterManager,
		rhinoDebuggerFailedToStop, rhinoDebuggerStartedSuccessfully, rhinoDebuggerStoppedSuccessfully, jsonParseException, xmlParseException,
		accessrule_multilang, directUpdateAuthFailure, handleAjaxException, failedClosingInputStream, dataCache_serviceIsNotBound,
		authorization_testTokenFailed, requestAndResponseContent, contentTypeMismatch, isAdminReadyFailed, loginContextStoreCreationFailure,
		appPreviewDeleteInstanceIDFailure, jmsMissingSpecException, sslContextFailed, configuration_loginExpirationTooSmall, registration_appDoesNotExist,
		registration_clientIdAlreadyExists, registration_missingClientDetails, authorization_unknownClient, authorization_invalidScope, authorizationFailed,
		authorization_appDoesNotExist, authorization_MissingOrInvalidParam, token_missingOrInvalidParam, token_unknownClient, token_invalidGrantCode, 
		tokenFailed, invalid_custom_authentication_url, failed_to_close_http_client, client_instance_DAO_type_does_not_exist, client_instance_DAO_impl_missing, cloudant_operation_unchecked_exception,
		cloudant_store_error, cloudant_connection_error, isSessionIndependent, attrStore_DB_error, attrStore_DB_lock_warning, attrStore_cleanup_failed,
		invalidScopeRequest, invalid_certificate_timestamp, certificateAttributeFailure, no_registered_signing_authority_found, certificateExpired,
		certificateNotYetValid, confidential_client_signature_problem, certificate_not_signed_by_trusted_authority, rootCertificate_is_expired, rootCertificateLoadingError,
		illegalAttributeStoreManagerType, attrStoreManagerType, logoutInOAuthFailed, cloudant_delete_error, cloudant_storeOrUpdate_error, deploy_sessionIndependent_not_supported,
		attributeStoreManager_sessionIndependentConflict, attributeStoreManager_sessionDependentConflict, signedClientId_inconsistantClientIDs, signedClientId_badSignature, clientInstance_appVersion_mismatch,
		client_set_reRegistration_error, client_get_reRegistration_error, deviceStoreConflict, deviceUpdateStatusConflict, deviceUpdateTimestampConflict, gadgetStoreConflict, gadgetLastAccessedUpdateConflict, clustersyncReRegister;

		/**
		 * Initializing a nested class does not initialize its enclosing class in Java, so without
		 * this call, code that reads a logger field before touching Messages would skip the outer
		 * static block; calling a static method of Messages forces that initialization first.
		 */
		static
		{
			Messages.init();
		}
	}
}
