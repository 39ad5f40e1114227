/*
 * Builds an in-memory model of the authentication configuration at startup and answers lookups
 * against it for the rest of the authentication flow. afterPropertiesSet reads every bundle copy
 * of the configured file and parses it. It then registers login modules, realms, security tests
 * and static protected resources in that order, because realms resolve login modules and security
 * tests resolve realms and login modules through maps filled before them. Each realm and login
 * module is instantiated once at startup to validate its class and options, and createLoginContext
 * later builds new instances on every call. The realms, loginModules and securityTests maps and
 * the class cache are the state that every public lookup reads.
 */
package com.ralsalor.core.auth.impl;

import com.ralsalor.common.lang.Version;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.xml.StringReaderFactory;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.ext.DeviceSSO;
import com.ralsalor.core.auth.ext.DirectUpdateAuthenticator;
import com.ralsalor.core.auth.ext.RalsalorProtocolAuthenticator;
import com.ralsalor.core.auth.schema.CustomSecurityTestType;
import com.ralsalor.core.auth.schema.LoginConfig;
import com.ralsalor.core.auth.schema.LoginModuleList;
import com.ralsalor.core.auth.schema.LoginModuleType;
import com.ralsalor.core.auth.schema.MobileSecurityTestType;
import com.ralsalor.core.auth.schema.ParameterType;
import com.ralsalor.core.auth.schema.ProvisioningType;
import com.ralsalor.core.auth.schema.RealmList;
import com.ralsalor.core.auth.schema.RealmType;
import com.ralsalor.core.auth.schema.ResourceList;
import com.ralsalor.core.auth.schema.ResourceType;
import com.ralsalor.core.auth.schema.SecurityTestType;
import com.ralsalor.core.auth.schema.SecurityTestsList;
import com.ralsalor.core.auth.schema.TestDeviceIdType;
import com.ralsalor.core.auth.schema.TestDirectUpdateType;
import com.ralsalor.core.auth.schema.TestType;
import com.ralsalor.core.auth.schema.TestUserType;
import com.ralsalor.core.auth.schema.WebSecurityTestType;
import com.ralsalor.gadgets.GFWProps;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.schema.authentication.AuthenticationConfigParser;
import com.ralsalor.server.auth.api.BadConfigurationOptionException;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthenticator;
import com.ralsalor.server.auth.api.RalsaLorLoginModuleBase;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;

/**
 * Bean used for consuming and retrieving information from the authentication configuration file. This information will be used throughout the authentication flow.
 */
public class LoginConfigurationServiceBean implements InitializingBean, LoginConfigurationService {

    /**
     * Its formatter also builds the text of most configuration exceptions thrown below.
     */
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(LoginConfigurationServiceBean.class,
            RalsalorLogger.MessagesBundles.CORE);
    // the default names of the simplified configuration mobile/web security settings.
    private static final String DEFAULT_MOBILE_CONFIG_NAME = "wl_defaultSecurityTestMobile";
    /**
     * Both default names are also counted as default realms by isDefaultRealm, and mobile and web
     * security tests are seeded from the tests registered under them.
     */
    private static final String DEFAULT_WEB_CONFIG_NAME = "wl_defaultSecurityTestWeb";
    private static final int DEFAULT_EXPIRATION_7_0 = -1;
    private static final int DEFAULT_EXPIRATION_7_1_AND_LATER = 3600;
    /**
     * Keyed by realm name and, when set, also by alias, so an aliased RealmType appears twice in
     * values(); getRealmKeys and getRealmsOfLoginModule see both keys.
     */
    private Map<String, RealmType> realms;
    /**
     * Keyed by login module name; createMobileEntries may overwrite the ssoDeviceLoginModule of
     * entries held here, so the map can differ from the parsed file.
     */
    private Map<String, LoginModuleType> loginModules;
    /**
     * Fallback returned by getExpirationInSeconds when a login module gives no usable expiration;
     * afterPropertiesSet lowers it to -1 for projects below 7.1.0.
     */
    private int defaultRealmExpiration = DEFAULT_EXPIRATION_7_1_AND_LATER;
    /**
     * Keyed by security test name; unlike the other maps it is created once with the bean and is
     * not reset by afterPropertiesSet, so a later test with the same name replaces the earlier
     * one.
     */
    private Map<String, SecurityTestArray> securityTests = new HashMap<String, SecurityTestArray>();
    /**
     * Filled by processStaticResources and returned as is by getStaticResources.
     */
    private List<ProtectedResource> staticResources;
    /**
     * Resource name looked up in the bundles; it must be injected before afterPropertiesSet or
     * startup fails.
     */
    private String authenticationConfigFile;

    /**
     * Caches classes loaded from the bundles, keyed by class name; only successful lookups are
     * stored.
     */
    private Map<String, Class> classCache = new HashMap<String, Class>();

    public void setAuthenticationConfigurationFile(String authenticationConfigFile) {
        this.authenticationConfigFile = authenticationConfigFile;
    }

    /**
     * Spring calls this after injection; it processes every copy of the configuration file and
     * fails startup with a RuntimeException on the first parse or validation error.
     */
    @Override
    public void afterPropertiesSet() {
        // The project version comes from the RalsalorConfiguration singleton and is cut by
        // getPrefix(3) before being compared with 7.1.0.
        Version projectVersion = new Version(RalsalorConfiguration.getInstance().getProjectVersion());
        // projects older than 7.1.0 keep the 7.0 default expiration of -1
        if (projectVersion.getPrefix(3).isSmallerThan(new Version("7.1.0"))) {
            defaultRealmExpiration = DEFAULT_EXPIRATION_7_0;
        }
        // Without a file name there is nothing to look up, so startup stops here with the
        // formatted missing-file message.
        if (authenticationConfigFile == null) {
            throw new RuntimeException(logger.getFormatter().format(Messages.logger.configuration_missing_configurationFile,"authenticationConfig.xml"));
        }

        // The login module, realm and resource collections are recreated here, while securityTests
        // and classCache keep their contents.
        loginModules = new HashMap<String, LoginModuleType>();
        realms = new HashMap<String, RealmType>();
        staticResources = new ArrayList<ProtectedResource>();

        // Every bundle that provides the file yields a stream, and all of them are processed in
        // turn into the same maps, so definitions from several files accumulate.
        for (InputStream in : RalsalorBundles.getInstance().lookupInBundles(authenticationConfigFile)) {
            try {
                LoginConfig conf;
                Status parse;//for error messages

                try {
                    // IOUtils.toString(InputStream) reads the whole stream using the platform
                    // default charset.
                    String confContent = IOUtils.toString(in);
                    AuthenticationConfigParser parser = new AuthenticationConfigParser();
                    parse = parser.parse(new StringReaderFactory(confContent), true);
                    conf = parser.getModel();
                }
                catch(Exception e) {
                    // Read or parse failures are wrapped with the file name and keep the original
                    // exception as the cause.
                    throw new RuntimeException("Error parsing file " + authenticationConfigFile + ". Details: " + e.toString(),e);
                }
                //Error while parsing
                if(conf == null){
                    // A null model means the parser rejected the content; the Status supplies
                    // either the causing exception or, when it has none, a JSON description used
                    // as the message.
                    Throwable e = parse.getException();
                    if(e != null){
                        throw new RuntimeException("Error parsing file " + authenticationConfigFile + ". Details: " + e.toString(),e);
                    }
                    else{
                        throw new RuntimeException("Error parsing file " + authenticationConfigFile + ". Details: " + parse.toJSON());
                    }
                }

                // Order matters: processRealms looks up login modules, and processSecurityTests
                // looks up realms and login modules registered by the two previous calls.
                processLoginModules(conf);
                processRealms(conf);
                processSecurityTests(conf);
                processStaticResources(conf);

            } finally {
                // Runs even when parsing or validation throws, so the stream being read is closed
                // on every path.
                IOUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Each configured resource becomes a static ProtectedResource built from its id, security test
     * name and URL patterns, with this service passed in; an absent resources element adds
     * nothing.
     */
    private void processStaticResources(LoginConfig conf) {
        ResourceList resourceList = conf.getStaticResources();
        List<ResourceType> resources = resourceList == null ? null : resourceList.getResource();
        if (resources != null) {
            for (ResourceType rConf : resources) {
                String resourceId = rConf.getId();
                String securityTestName = rConf.getSecurityTest();
                ProtectedResource protectedResource = ProtectedResource.createStaticProtectedResource(resourceId, securityTestName, rConf.getUrlPatterns(), this);
                staticResources.add(protectedResource);
            }
        }
    }

    /**
     * For each realm the referenced login module must already be registered, since getLoginModule
     * throws otherwise, and the realm class is instantiated once so bad classes or options fail at
     * startup. The realm is then stored under its name and its alias. Only the put under the name
     * is checked for a previous entry, and because the map is shared across files, a name already
     * defined in an earlier file is rejected as a duplicate too.
     */
    private void processRealms(LoginConfig conf) {
        RealmList xmlRealms = conf.getRealms();
        if (xmlRealms != null) {
            List<RealmType> allRealms = xmlRealms.getRealm();
            for (RealmType realmType : allRealms) {
                //Invoke this method to check the existence of the login
                //module referenced by this realm as well as the type of
                //the result is LoginModuleType
                LoginModuleType loginModule = getLoginModule(realmType);
                //Instantiate each realm at startup for init purposes
                createInstance(realmType, null, true/* isStartup */);
                String realmName = realmType.getName();
                Object previousRealm = realms.put(realmName, realmType);
                String alias = realmType.getAlias();
                if (alias != null)
                    realms.put(alias, realmType);
                if (previousRealm != null)
                    throw new RuntimeException(logger.getFormatter().format(Messages.logger.configuration_duplicate_realm,authenticationConfigFile,realmName));

                // Realms whose login module names an SSO device login module need realm and login
                // module classes that do not mark DeviceSSO as unsupported.
                if (!StringUtils.isEmpty(loginModule.getSsoDeviceLoginModule())) {
                    testSsoSupprt(realmType);
                }
            }
        }
    }

    /**
     * Login modules are instantiated and registered one by one. Duplicates are detected with a set
     * local to this call, so a name repeated within one file fails, while a name repeated in a
     * later file replaces the earlier entry.
     */
    private void processLoginModules(LoginConfig conf) {
        Set<String> antiDuplicationLoginModuleNamesSet = new HashSet<String>();
        LoginModuleList xmlLoginModules = conf.getLoginModules();
        if (xmlLoginModules != null) {
            List<LoginModuleType> loginModuleTypes = xmlLoginModules.getLoginModule();
            for (LoginModuleType loginModuleType : loginModuleTypes) {
                // Instantiate each login module at startup for init purposes
                createInstance(loginModuleType, null, true/* isStartup */);
                String loginModulename = loginModuleType.getName();
                loginModules.put(loginModulename, loginModuleType);
                boolean isNewEntry = antiDuplicationLoginModuleNamesSet.add(loginModulename);
                if (!isNewEntry)
                    throw new RuntimeException(logger.getFormatter().format(Messages.logger.configuration_duplicate_loginModule,authenticationConfigFile,loginModulename));
                // Example with an expiration window of 60: a value of 60 is rejected as too small,
                // 61 is accepted, and -1, meaning never expire, is accepted unless the server is
                // session independent.
                String expirationSec = loginModuleType.getExpirationInSeconds();
                if (expirationSec != null) {
                    // resolve actual value and check if it's not empty. This could
                    // be empty if loginModule refers to a property that is not defined
                    // in properties, so default value will be applied
                    String timeoutPropertyValue = resolveValue(expirationSec);
                    if (StringUtils.isEmpty(timeoutPropertyValue))
                        continue;
                    long timeout;
                    try {
                        // A value that resolves to something non-numeric, such as 1h, is reported
                        // as an invalid login expiration for this module.
                        timeout = Long.parseLong(timeoutPropertyValue);
                    } catch (Exception e) {
                        throw new RuntimeException(logger.getFormatter().format(Messages.logger.configuration_invalid_loginExpiration,
                                authenticationConfigFile, loginModuleType.getName()));
                    }
                    if (timeout == -1 && RalsalorConfiguration.getInstance().isSessionIndependent()) {
                        throw new RuntimeException(logger.getFormatter().format(Messages.logger.configuration_never_expire_not_allowed,loginModulename));
                    }
                    // Read for each module from the global configuration under the
                    // mfp.attrStore.realms.expirationWindow property.
                    int expirationWindow = RalsalorConfiguration.getInstance().getIntProperty(
                            "mfp.attrStore.realms.expirationWindow");
                    if (timeout != -1 && timeout <= expirationWindow) {
                        throw new RuntimeException(logger.getFormatter().format(Messages.logger.configuration_loginExpirationTooSmall,authenticationConfigFile,
                                loginModuleType.getName(), expirationWindow));
                    }
                }
            }

            // Verify that SSO device login module exists
            for (LoginModuleType loginModuleType : loginModuleTypes) {
                // Done in a second pass after every module of the file is registered, so a module
                // may refer to an SSO device module defined after it.
                String ssoDeviceLoginModule = loginModuleType.getSsoDeviceLoginModule();
                if (ssoDeviceLoginModule != null)
                    validateSsoDeviceLoginModule(ssoDeviceLoginModule, loginModuleType.getName());
            }
        }
    }

    /**
     * Logs the missing module together with the module that refers to it, then aborts startup with
     * an exception that carries no message.
     */
    private void validateSsoDeviceLoginModule(String ssoDeviceLoginModule, String referringLoginModule) {
        if (loginModules.get(ssoDeviceLoginModule) == null) {
            logger.error("validateSsoDeviceLoginModule",Messages.logger.ssoDeviceLoginModuleMissing, ssoDeviceLoginModule, referringLoginModule);
            throw new RuntimeException();// TODO better exception
        }
    }

    /**
     * Dispatches each entry on its concrete type and stores the resulting SecurityTestArray under
     * the test name, replacing any earlier test of that name without error. Mobile and web tests
     * read the default tests from securityTests, so they only see defaults registered before them.
     */
    private void processSecurityTests(LoginConfig conf) {
        SecurityTestsList securityTestsList = conf.getSecurityTests();
        if (securityTestsList != null) {
            List<SecurityTestType> all = securityTestsList.getMobileSecurityTestOrWebSecurityTestOrCustomSecurityTest();
            SecurityTestArray newList = null;
            for (SecurityTestType type : all) {
                String name = type.getName();
                if (type instanceof WebSecurityTestType) {
                    newList = createWebEntries((WebSecurityTestType) type);
                }
                else if (type instanceof MobileSecurityTestType) {
                    newList = createMobileEntries((MobileSecurityTestType) type, conf);
                }
                else if (type instanceof CustomSecurityTestType) {
                    newList = createCustomEntries((CustomSecurityTestType) type);
                }
                else {
                    // unknown security test type
                    throw new IllegalArgumentException("unexpected type:" + type.getClass().getName());
                }
                securityTests.put(name, newList);
            }
        }
    }

    /**
     * Builds a custom security test from its explicit test list. Every listed realm must exist and
     * may appear only once, and exactly one test must set isInternalUserID, except in the test
     * named wl_unprotected, where none is required. Worked step check: an isInternalDeviceID test
     * at step 1 followed by an internal-user test at step 2, whose login module has an SSO device
     * login module, gives deviceStep 1 and userStep 2, so there is no warning; with both tests at
     * step 1 the difference is 0 and a warning is logged.
     */
    private SecurityTestArray createCustomEntries(CustomSecurityTestType type) {
        Set<String> antiDuplicationSecurityNamesSet = new HashSet<String>();
        boolean found1UserAuth = false;
        int deviceStep = 0;
        int userStep = 0;
        String ssoDeviceLoginModule = null;
        SecurityTestArray newList;
        try {
            // The expiration string is resolved before it reaches the constructor; a
            // NumberFormatException raised there is reported as an invalid token timeout for this
            // test.
            newList = new SecurityTestArray(type.getName(), resolveValue(type.getAccessTokenExpirationSec()));
        }
        catch (NumberFormatException e) {
            throw new RuntimeException(logger.getFormatter().format(Messages.logger.configuration_invalid_tokenTimeout,authenticationConfigFile,type.getName()));
        }

        List<TestType> allTest = type.getTest();
        for (TestType nextTest : allTest) {
            // The getRealm call that follows is made only for its exception when the realm is
            // undefined.
            String realmName = nextTest.getRealm();
            // verify that realm exist
            getRealm(realmName, null);
            newList.add(new SecurityEntry(nextTest));

            boolean isNewEntry = antiDuplicationSecurityNamesSet.add(realmName);
            if (!isNewEntry)
                throw new RuntimeException(logger.getFormatter().format(Messages.logger.configuration_duplicate_realm,authenticationConfigFile,realmName));

            // Only tests that carry a step update deviceStep, and a later internal-device test
            // overrides an earlier one.
            boolean isInternalDeviceEnabled = Boolean.TRUE.equals(nextTest.isIsInternalDeviceID());
            if (isInternalDeviceEnabled && (nextTest.getStep() != null))
                deviceStep = nextTest.getStep();
            boolean isInternalUserEnabled = Boolean.TRUE.equals(nextTest.isIsInternalUserID());
            // Until the internal-user test is seen, ssoDeviceLoginModule is overwritten on every
            // test, so after the loop it holds the value of the internal-user test itself;
            // userStep keeps the last step seen together with a non-null SSO module.
            if (!found1UserAuth) {
                found1UserAuth = isInternalUserEnabled;
                // until the internal user test is found, take the SSO device login module
                // of the login module used by the current test
                ssoDeviceLoginModule = loginModules.get(realms.get(realmName).getLoginModule()).getSsoDeviceLoginModule();
                if ((ssoDeviceLoginModule != null) && (nextTest.getStep() != null))
                    userStep = nextTest.getStep();
            } else if (found1UserAuth && isInternalUserEnabled) {
                // internal user already exist and now setting isInternalUser to true in another test.
                throw new RuntimeException(logger.getFormatter().format(Messages.logger.configuration_duplicate_internalUser,
                        authenticationConfigFile, type.getName()));
            }
        }

        // Checked against the realm names collected in the loop above.
        if (antiDuplicationSecurityNamesSet.contains("wl_deviceAutoProvisioningRealm")
                && !antiDuplicationSecurityNamesSet.contains("wl_authenticityRealm")) {
            // error only if automatic provisioning is used and there is no authenticity test
            logger.error("createCustomEntries",Messages.logger.autoProvEnabled_noAuthenticity, "customSecurityTest", type.getName());
            throw new RuntimeException();// TODO better exception
        }

        if (!found1UserAuth && !type.getName().equals("wl_unprotected")) {
            throw new RuntimeException(logger.getFormatter().format(Messages.logger.configuration_missing_internalUser,authenticationConfigFile, type.getName()));
        }
        // With SSO, the user test is expected at least one step after the device test; a smaller
        // gap only produces a warning.
        if ((ssoDeviceLoginModule != null) && ((userStep - deviceStep) < 1)) {
            logger.warn("createCustomEntries",Messages.logger.sso_invalidStep, type.getName());
        }
        return newList;
    }

    /**
     * Builds a mobile security test on top of the default mobile test. Authenticity, device and
     * direct update entries are appended. The default no-provisioning and anonymous-user entries
     * are removed when a device test or a user test takes their role. The user entry gets step 2
     * when SSO is enabled and step 1 otherwise.
     */
    private SecurityTestArray createMobileEntries(MobileSecurityTestType type, LoginConfig conf) {
        SecurityTestArray newList;
        try {
            newList = new SecurityTestArray(getDefaultMobileConfiguration(),
                    type.getName(), type.getAccessTokenExpirationSec());
        } catch (NumberFormatException e) {
            throw new RuntimeException(logger.getFormatter().format(Messages.logger.configuration_invalid_tokenTimeout,authenticationConfigFile,type.getName()));
        }
        boolean authenticityDefined = false;
        if (type.getTestAppAuthenticity() != null) {
            newList.add(new SecurityEntry(type.getTestAppAuthenticity(), "wl_authenticityRealm"));
            authenticityDefined = true;
        }
        TestDeviceIdType testDeviceId = type.getTestDeviceId();
        SecurityEntry deviceTest = null;
        // AUTO and CUSTOM provisioning both require the authenticity test above, and only CUSTOM
        // names a realm that must already be registered.
        if (testDeviceId != null) {
            // verify that authenticity test is defined
            if (((testDeviceId.getProvisioningType() == ProvisioningType.AUTO) || (testDeviceId.getProvisioningType() == ProvisioningType.CUSTOM)) &&
                    (!authenticityDefined)) {
                // error only if automatic provisioning is used and there is no authenticity test
                logger.error("createMobileEntries",Messages.logger.autoProvEnabled_noAuthenticity, "mobileSecurityTest", type.getName());
                throw new RuntimeException();// TODO better exception
            }
            String realmName = testDeviceId.getRealm();
            // verify that realm exist when it is CUSTOM type
            if (testDeviceId.getProvisioningType() == ProvisioningType.CUSTOM && realms.get(realmName) == null) {
                throw new RuntimeException(authenticationConfigFile + ":mobileSecurityTest " + type.getName()
                        + " can't find realm named: " + realmName);
            }
            // If there is a device provisioning security test, the "wl_deviceNoProvisioningRealm" security check must be disabled
            deleteSecurityTest(newList, "wl_deviceNoProvisioningRealm");
            deviceTest = new SecurityEntry(testDeviceId);
            newList.add(deviceTest);
        }
        TestDirectUpdateType testDirectUpdate = type.getTestDirectUpdate();
        SecurityEntry directUpdateTest = new SecurityEntry(testDirectUpdate);
        newList.add(directUpdateTest);
        TestUserType testUser = type.getTestUser();
        if (testUser != null) {
            // If there is a user security test, the "wl_anonymousUserRealm" security check must be disabled
            deleteSecurityTest(newList, "wl_anonymousUserRealm");
            boolean isSsoEnabledInConfiguration = Boolean.TRUE.equals(testUser.isSso());
            // For example, sso set to true places the user test at step 2, while false or absent
            // places it at step 1.
            short nextStep = isSsoEnabledInConfiguration ? (short) 2
                    : (short) 1;
            SecurityEntry nextTest = new SecurityEntry(testUser, nextStep);
            newList.add(nextTest);
            String realmName = testUser.getRealm();
            // verify that realm exist
            if (realms.get(realmName) == null) {
                throw new RuntimeException(authenticationConfigFile + ":mobileSecurityTest " + type.getName()
                        + " can't find realm named: " + realmName);
            }
            // Verify sso settings
            LoginModuleType loginModule = loginModules.get(realms.get(testUser.getRealm()).getLoginModule());
            // With SSO on, the realm and login module classes are checked for DeviceSSO support,
            // and every other mobile test using the same login module must also enable SSO. The
            // login module's SSO device module is then set to the login module of the device
            // test's realm. This writes into the shared LoginModuleType, so
            // getDeviceLoginModuleForSso and later security tests see the new value.
            if (isSsoEnabledInConfiguration) {
                testSsoSupprt(realmName);
                testSsoInconsistency(conf, type);
                // set the ssoDeviceLoginModule of the testedLoginModule to the loginModule of its device test
                if (deviceTest != null) {
                    // The device entry's name is used here as the realm name to look up.
                    String ssoDeviceLoginModule = realms.get(deviceTest.getName()).getLoginModule();
                    loginModule.setSsoDeviceLoginModule(ssoDeviceLoginModule);
                }
            } else {
                // verify that the loginModule doesn't specify sso support
                String ssoDeviceLoginModule = loginModule.getSsoDeviceLoginModule();
                // Without SSO the login module may not name an SSO device module, whether that
                // value came from the file or was written earlier by another mobile test that has
                // SSO enabled.
                if (ssoDeviceLoginModule != null) {
                    String message = logger.getFormatter().format(Messages.logger.ssoDisabledInSimplifiedConfigButEnabledInLoginModule,
                            type.getName(), loginModule.getName(), "MobileFirst");
                    throw new RuntimeException(message);
                }
            }
        }
        return newList;
    }

    /**
     * Scans every mobile security test of the same parsed file other than the one being checked.
     * Any of them whose user realm maps to the same login module must also set sso to true,
     * otherwise startup fails with both tests named in the message. Tests without a user test are
     * skipped.
     */
    private void testSsoInconsistency(LoginConfig conf, MobileSecurityTestType testedMobileSecurityTest) {
        String testedTestName = testedMobileSecurityTest.getName();
        String testedUserRealmName = testedMobileSecurityTest.getTestUser().getRealm();
        String testedLoginModuleName = realms.get(testedUserRealmName).getLoginModule();
        List<SecurityTestType> allSecurityTests = conf.getSecurityTests().getMobileSecurityTestOrWebSecurityTestOrCustomSecurityTest();
        for (SecurityTestType securityTest : allSecurityTests) {
            if ((securityTest instanceof MobileSecurityTestType) && !securityTest.getName().equals(testedTestName)) {
                MobileSecurityTestType mobileSecurityTest = (MobileSecurityTestType) securityTest;
                // a mobile security test without a user test uses no login module
                if (mobileSecurityTest.getTestUser() == null) {
                    continue;
                }
                String securityTestLoginModuleName = realms.get(mobileSecurityTest.getTestUser().getRealm()).getLoginModule();
                if (securityTestLoginModuleName.equals(testedLoginModuleName)) {
                    // the same login module is used by another security test
                    if (!Boolean.TRUE.equals(mobileSecurityTest.getTestUser().isSso())) {
                        String message = logger.getFormatter().format(Messages.logger.inconsistentSsoStatus, testedLoginModuleName,
                                testedUserRealmName, testedTestName, mobileSecurityTest.getTestUser().getRealm(), mobileSecurityTest.getName(),
                                "MobileFirst");
                        throw new RuntimeException(message);
                    }
                }
            }
        }
    }

    /**
     * Resolves the realm by name and delegates to the RealmType overload.
     */
    private void testSsoSupprt(String realmName) {
        testSsoSupprt(realms.get(realmName));
    }

    /**
     * Checks the realm class first, then the class of its login module; a class that cannot be
     * loaded is only logged at debug level here.
     */
    private void testSsoSupprt(RealmType realmType) {
        try {
            String className = realmType.getClassName();
            testSsoSupport(realmType.getName(), className, true);
            String loginModuleName = realmType.getLoginModule();
            className = loginModules.get(loginModuleName).getClassName();
            testSsoSupport(loginModuleName, className, false);
        } catch (ClassNotFoundException e) {
            logger.debug(e,"testSsoSupprt", e.getMessage());
            // will be thrown later
        }
    }

    /**
     * A class without the DeviceSSO annotation passes; only an annotation whose supported()
     * returns false rejects it, with a realm or login module message chosen by isRealm.
     */
    private void testSsoSupport(String name, String className, boolean isRealm) throws ClassNotFoundException {
        Annotation annotation = getClassByName(className).getAnnotation(DeviceSSO.class);
        if ((annotation != null) && !((DeviceSSO) annotation).supported()) {
            String message = logger.getFormatter().format(isRealm ? Messages.logger.sso_realmUnsupported : Messages.logger.sso_loginModuleUnsupported,className,name);
            throw new RuntimeException(message);
        }
    }

    /**
     * Removes only the first entry whose name equals the given realm and then returns; removal
     * goes through the iterator, so the iteration stays valid. Nothing changes when no entry
     * matches.
     */
    private static void deleteSecurityTest(SecurityTestArray newList, String realmToRemove) {
        for (Iterator<SecurityEntry> it = newList.iterator(); it.hasNext();) {
            SecurityEntry current = it.next();
            if (realmToRemove.equals(current.getName())) {
                it.remove();
                return;
            }
        }
    }

    /**
     * Builds a web security test from the default web test: the user realm must be registered, the
     * anonymous-user default entry is removed, and the user entry is appended at step 2.
     */
    private SecurityTestArray createWebEntries(WebSecurityTestType type) {
        SecurityTestArray newList;
        try {
            newList = new SecurityTestArray(getDefaultWebConfiguration(),
                    type.getName(), type.getAccessTokenExpirationSec());
        } catch (NumberFormatException e) {
            throw new RuntimeException(logger.getFormatter().format(Messages.logger.configuration_invalid_tokenTimeout,authenticationConfigFile,type.getName()));
        }
        TestUserType userTest = type.getTestUser();
        String realmName = userTest.getRealm();
        // verify that realm exist
        if (realms.get(realmName) == null) {
            throw new RuntimeException(authenticationConfigFile + ":webSecurityTest " + type.getName() + " can't find realm named: "
                    + realmName);
        }
        // If there is a user security test, the "wl_anonymousUserRealm" security check must be disabled
        deleteSecurityTest(newList, "wl_anonymousUserRealm");
        SecurityEntry newEntry = new SecurityEntry(userTest, (short) 2);
        newList.add(newEntry);
        return newList;
    }

    /**
     * Creates a new authenticator and a new login module on every call. Runtime options override
     * same-named realm parameters, and because isStartup is false, leftover options are not warned
     * about. A relative onLoginUrl is made absolute using the public server properties.
     */
    public LoginContext createLoginContext(String realmName, Map<String, String> authenticatorRuntimeOptions) {
        RealmType realmType = getRealm(realmName, null);
        RalsaLorAuthenticator authenticator = (RalsaLorAuthenticator) createInstance(realmType, authenticatorRuntimeOptions, false);
        LoginModuleType loginModuleType = getLoginModule(realmType);

        RalsaLorLoginModuleBase module = (RalsaLorLoginModuleBase) createInstance(loginModuleType, null, false);

        String onLoginUrl = realmType.getOnLoginUrl();
        if (onLoginUrl != null && !onLoginUrl.startsWith("http")) {
            GFWProps props = GadgetUtils.getProps();
            StringBuilder sb = new StringBuilder();
            sb.append(props.getPublicRalsaLorProtocol());
            sb.append("://");
            sb.append(props.getPublicRalsaLorHostname());
            sb.append(":");
            sb.append(props.getExactPublicRalsaLorPort());
            if (!StringUtils.isEmpty(props.getPublicRalsaLorContext())) {
                sb.append(("/" + props.getPublicRalsaLorContext()).replaceAll("//", "/"));
            }
            sb.append(("/" + onLoginUrl).replaceAll("//", "/"));
            onLoginUrl = sb.toString();
        }
        return new LoginContext(realmName, loginModuleType.getName(), authenticator, module, onLoginUrl);
    }

    /**
     * Returns the realm's parameters with values resolved through the configuration; resourceName
     * is used only to enrich the error when the realm is undefined.
     */
    @Override
    public Map<String, String> getRealmParametersFor(String realmName, String resourceName) {
        RealmType realmType = getRealm(realmName, resourceName);
        return getMap(realmType.getParameter(), null);
    }

    /**
     * Picks the first realm, in HashMap iteration order, whose login module equals the identity's,
     * so when several realms or an alias match, which key is chosen is not fixed. When none
     * matches, realmName stays null and getRealm throws. Unlike createLoginContext, onLoginUrl is
     * only trimmed here and is not made absolute.
     */
    public LoginContext createLoginContextWithIdentity(UserIdentity identity) {
        String realmName = null;
        for (Map.Entry<String, RealmType> entry : realms.entrySet()) {
            if (entry.getValue().getLoginModule().equals(identity.loginModule)) {
                realmName = entry.getKey();
                break;
            }
        }
        RealmType realmType = getRealm(realmName, null);
        RalsaLorAuthenticator authenticator = (RalsaLorAuthenticator) createInstance(realmType, null, false);
        LoginModuleType loginModuleType = getLoginModule(realmType);

        RalsaLorLoginModuleBase module = (RalsaLorLoginModuleBase) createInstance(loginModuleType, null, false);

        String onLoginUrl = realmType.getOnLoginUrl();
        if (onLoginUrl != null)
            onLoginUrl = onLoginUrl.trim();
        return new LoginContext(realmName, identity, authenticator, module, onLoginUrl);
    }

    /**
     * Accepts a realm name or alias, and throws through getRealm when neither is registered.
     */
    @Override
    public String getLoginModuleName(String realmName) {
        return getRealm(realmName, null).getLoginModule();
    }

    /**
     * Instantiates a login module or authenticator through the no-argument constructor of its
     * configured class, then passes it the option map built from its parameters plus any runtime
     * options. Loading, construction and option errors are rethrown as RuntimeException naming the
     * entity type, name and class. At startup, options still in the map after init are logged as
     * unrecognized, so init implementations remove the keys they accept.
     */
    private Object createInstance(Object type, Map<String, String> runtimeOptions, boolean isStartup) {
        // will be used for various error messages
        String entityType = null;
        String entityName = null;
        String className = null;
        Map<String, String> options;
        Object res;
        try {
            if (type instanceof LoginModuleType) {
                LoginModuleType moduleType = (LoginModuleType) type;
                entityType = "login module";
                entityName = moduleType.getName().trim();
                className = moduleType.getClassName().trim();
                options = getMap(moduleType.getParameter(), runtimeOptions);
                Class cls = getClassByName(className);
                RalsaLorLoginModuleBase loginModule = (RalsaLorLoginModuleBase) cls.newInstance();
                loginModule.init(options);
                res = loginModule;
            } else if (type instanceof RealmType) {
                RealmType realmType = (RealmType) type;
                entityType = "realm";
                entityName = realmType.getName().trim();
                className = realmType.getClassName().trim();
                options = getMap(realmType.getParameter(), runtimeOptions);
                Class cls = getClassByName(className);

                RalsaLorAuthenticator authenticator = (RalsaLorAuthenticator) cls.newInstance();
                // Protocol authenticators also receive the trimmed realm name under the realmName
                // option.
                if (authenticator instanceof RalsalorProtocolAuthenticator)
                    options.put("realmName", entityName);

                // Ensures the map holds a mode key, which maps to null when the configuration gave
                // none.
                if (authenticator instanceof DirectUpdateAuthenticator) {
                    options.put("mode", options.get("mode"));
                }

                authenticator.init(options);
                res = authenticator;
            } else
                throw new IllegalArgumentException("Input parameter of illegal type " + type.getClass());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Class '" + className + "' defined in " + entityType + " '" + entityName
                    + "' in the authentication configuration file doesn't exist.");
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to create " + entityType + "'" + entityName + "' of class '" + className
                    + "' defined in the authentication configuration.", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to create " + entityType + "'" + entityName + "' of class '" + className
                    + "' defined in the authentication configuration.", e);
        } catch (BadConfigurationOptionException ex) {
            throw new RuntimeException("Property '" + ex.optionName + "'" + " in " + entityType + " '" + entityName
                    + "'" + ex.getReasoning());
        } catch (MissingConfigurationOptionException e) {
            throw new RuntimeException("The required property '" + e.optionName
                    + "' is missing in the authentication configuration for " + entityType + " '" + entityName + "'.");
        }
        // Example: leftover keys a and b are logged as 'a''b', with no separator between them.
        if (isStartup && (!options.isEmpty())) {
            StringBuffer optionMsg = new StringBuffer();
            for (String option : options.keySet()) {
                optionMsg.append("'").append(option).append("'");
            }
            logger.warn("createInstance", Messages.logger.cannotRecognize, entityType, entityName,
                    optionMsg.toString());
        }
        return res;
    }

    /**
     * A failed lookup throws ClassNotFoundException and leaves the cache unchanged, so the next
     * call searches the bundles again.
     */
    private Class getClassByName(String className) throws ClassNotFoundException {
        Class cls = classCache.get(className);
        if (classCache.get(className) == null) {
            cls = RalsalorBundles.getInstance().lookupClassInBundles(className);
            classCache.put(className, cls);
        }
        return cls;
    }

    /**
     * A parameter's value attribute takes precedence over its element content, and every value is
     * trimmed and resolved. Runtime options are applied last, so a parameter timeout=30 combined
     * with a runtime option timeout=5 leaves 5 in the map.
     */
    private Map<String, String> getMap(List<ParameterType> paramList, Map<String, String> runtimeOptions) {
        Map<String, String> res = new HashMap<String, String>();
        for (ParameterType param: paramList) {
            String value = param.getValue();
            if (value == null) {
                value = param.getContent();
            }
            res.put(param.getName(), resolveValue(value));
        }
        // override or add map values with run time parameters.
        if (runtimeOptions != null && !runtimeOptions.isEmpty())
            res.putAll(runtimeOptions);
        return res;
    }

    /**
     * Trims first; an empty string is returned without consulting the configuration, and anything
     * else goes through parseStringValue of the global configuration. Callers treat an empty
     * result as not set.
     */
    private String resolveValue(String value) {
        value = value.trim();
        if (value.equals(""))
            return value;
        return RalsalorConfiguration.getInstance().parseStringValue(value);
    }

    /**
     * MessageFormat turns the doubled quotes into single ones, so realm r referenced by resource
     * res yields: The realm 'r' referenced by the resource 'res' is not defined in
     * authenticationConfig.xml.
     */
    private RealmType getRealm(String realmName, String resourceName) {
        RealmType res = realms.get(realmName);
        if (res == null) {
            String referencedBy = resourceName == null ? "" : " referenced by the resource '" + resourceName + "'";
            throw new RuntimeException(MessageFormat.format("The realm ''{0}''{1} is not defined in {2}.", realmName,
                    referencedBy, "authenticationConfig.xml"));
        }
        return res;
    }

    /**
     * Resolves the realm's login module by name and fails with both names in the message when that
     * module is not registered.
     */
    private LoginModuleType getLoginModule(RealmType realmType) {
        String loginModule = realmType.getLoginModule();
        LoginModuleType loginModuleType = loginModules.get(loginModule);
        if (loginModuleType == null) {
            throw new RuntimeException(MessageFormat.format(
                    "The login module ''{0}'' referenced by realm ''{1}'' is not defined in {2}.",
                    loginModule, realmType.getName(), "authenticationConfig.xml"));
        }
        return loginModuleType;
    }

    /**
     * Returns the internal list itself, so changes made by a caller affect this service.
     */
    @Override
    public List<ProtectedResource> getStaticResources() {
        return staticResources;
    }

    /**
     * An unknown login module name throws instead of returning false.
     */
    @Override
    public boolean isAuditingRequired(String loginModuleName) {
        LoginModuleType loginModule = loginModules.get(loginModuleName);
        if (loginModule == null)
            throw new RuntimeException("Login Module " + loginModuleName + " is not recognized");
        return loginModule.isAudit();
    }

    /**
     * An unknown module throws. An empty expiration, or one that resolves to an empty string,
     * returns the default: 3600, or -1 for projects below 7.1.0. A value of 120 returns 120.
     */
    @Override
    public long getExpirationInSeconds(String loginModuleName) {
        LoginModuleType loginModule = loginModules.get(loginModuleName);
        if (loginModule == null)
            throw new RuntimeException("Login Module " + loginModuleName + " is not recognized");
        String expiration = loginModule.getExpirationInSeconds();
        if (StringUtils.isEmpty(expiration))
            return defaultRealmExpiration;
        String value = resolveValue(expiration);
        return StringUtils.isEmpty(value) ? defaultRealmExpiration : Long.parseLong(resolveValue(expiration));
    }

    /**
     * @return the set of all known realm names (and aliases)
     */
    public Set<String> getRealmKeys() {
        // Returns the map's live key view, which holds both names and aliases.
        return realms.keySet();
    }

    /**
     * @return the {@link SecurityTestArray} definition for the given name or <code>null</code> if this given named security-test is not defined.
     * @throws IllegalArgumentException if securityTestName is <code>null</code>.
     */
    @Override
    public SecurityTestArray getSecurityTest(String securityTestName) {
        // Unknown names return null, while a null name is rejected.
        if (securityTestName == null)
            throw new IllegalArgumentException("required security test name cannot be null");
        return securityTests.get(securityTestName);
    }

    @Override
    public SecurityTestArray getDefaultWebConfiguration() {
        // Null when no test of that name has been registered.
        return securityTests.get(DEFAULT_WEB_CONFIG_NAME);
    }

    @Override
    public SecurityTestArray getDefaultMobileConfiguration() {
        return securityTests.get(DEFAULT_MOBILE_CONFIG_NAME);
    }

    /**
     * Retrieve the default mobile strong security test suite.
     *
     * @deprecated Please see <code>getDefaultMobileStrongConfiguration</code>.
     */
    @Override
    @Deprecated
    public SecurityTestArray getDefaultMobileConfiguration4Android_IOS() {
        return getDefaultMobileStrongConfiguration();
    }

    @Override
    public SecurityTestArray getDefaultMobileStrongConfiguration() {
        return securityTests.get("wl_defaultSecurityTestMobileStrong");
    }

    @Override
    public SecurityTestArray getDefaultDesktopWindows8Configuration() {
        return securityTests.get("wl_defaultSecurityTestDesktopWindows8");
    }

    @Override
    public boolean includesAuthenticityTest(String securityTestSuite) {
        SecurityTestArray allTests = getSecurityTest(securityTestSuite);
        if (allTests != null) {
            for (SecurityEntry currentSecurityTest : allTests) {
                String usedClass = currentSecurityTest.getName();
                if (usedClass.equals("wl_authenticityRealm"))
                    return true;
            }
        }
        return false;
    }

    @Override
    public String getDeviceLoginModuleForSso(String ssoLoginModule) {
        // Returns null for an unknown module; the value may have been written by
        // createMobileEntries rather than read from the file.
        LoginModuleType loginModule = loginModules.get(ssoLoginModule);
        return loginModule == null ? null : loginModule.getSsoDeviceLoginModule();
    }

    @Override
    public boolean isUserRealm(String realmName) {
        for (SecurityTestArray securityTestArray : securityTests.values()) {
            String userRealm = securityTestArray.getUserRealm();
            if (userRealm != null && userRealm.equals(realmName))
                return true;
        }
        return false;
    }

    @Override
    public boolean isDefaultRealm(String realmName) {
        if (realmName.equals("wl_authenticityRealm")
           || realmName.equals("wl_deviceNoProvisioningRealm")
           || realmName.equals("wl_deviceAutoProvisioningRealm")
           || realmName.equals("wl_anonymousUserRealm") || realmName.equals("wl_antiXSRFRealm")
           || realmName.equals("wl_remoteDisableRealm")
           || realmName.equals("wl_directUpdateRealm")
           || realmName.equals(DEFAULT_MOBILE_CONFIG_NAME)
           || realmName.equals(DEFAULT_WEB_CONFIG_NAME)) {
            return true;
        }
        return false;
    }

    @Override
    public List<String> getRealmsOfLoginModule(String loginModuleName) {
        // Aliased realms occur twice in values(), so each realm name is added only once.
        ArrayList<String> realmsOfLoginModule = new ArrayList<String>(2);
        for (RealmType realm : realms.values()) {
            if (realm.getLoginModule().equals(loginModuleName) && !realmsOfLoginModule.contains(realm.getName())) {
                realmsOfLoginModule.add(realm.getName());
            }
        }
        return realmsOfLoginModule;
    }
}
