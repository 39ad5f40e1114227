/*
 * Authenticates users through WebSphere's JAAS login and servlet role check, and manages the LTPA
 * single sign-on cookie and logout for them. init reads configuration options. login then fills
 * any missing cookie settings from the authentication data, chooses between a fresh JAAS login and
 * reuse of the existing RunAs subject, checks the configured role, and stores the LTPA token and
 * first principal name in attributes, which createIdentity copies into the user identity.
 * handleSSOReturnStep later writes the stored token out as a cookie. logout can first purge the
 * user from WebSphere's authentication cache through the admin service; it then clears local state
 * and logs out through the servlet API or, if that is unavailable or fails, by revoking SSO
 * cookies and invalidating the session.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.WSSecurityHelper;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.wsspi.security.token.SingleSignonToken;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.api.ForceLogoutHandler;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.server.auth.api.DeviceSSOEventHandler;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UserNamePasswordLoginModule;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * One instance carries state from call to call: init and processCookieConfig set the cookie and
 * role settings, login fills attributes through jaasLoginAndRoleCheck, and createIdentity,
 * handleSSOReturnStep and logout read what earlier calls left behind. Settings from init win over
 * authentication data, because processCookieConfig only fills fields that are still null.
 */
@DeviceSSO(supported=true)
public class WebSphereLoginModule extends UserNamePasswordLoginModule implements DeviceSSOEventHandler, ForceLogoutHandler {

    private static final long serialVersionUID = -319904917720252298L;
    private static final String DEFAULT_JAAS_CONFIG = "WSLogin";
    private static final String DEFAULT_COOKIE_NAME = "LtpaToken2";
    private static final String OPTION_ROLE = "role";
    private static final String OPTION_JAAS_CONFIG = "jaas-config";
    /**
     * Used both as the key for the token in attributes and as the substring that getLtpaToken
     * looks for in credential names.
     */
    private static final String ATTR_LTPA_TOKEN = "LtpaToken";
    private static final String ATTR_PRINCIPAL = "Principal";

    /**
     * Passed to createUserIdentity; within this class it is only ever reset to null, by
     * clearUserInfo.
     */
    private String userDisplayName;
    /**
     * Holds what login found, under the keys LtpaToken (the Base64 token, possibly null) and
     * Principal; createIdentity hands out a copy and clearUserInfo empties it.
     */
    private HashMap<String, Serializable> attributes = new HashMap<String, Serializable>();
    /**
     * Required role; null or empty means any subject that was obtained passes the role check.
     */
    private String role;
    /**
     * Name of the JAAS login configuration handed to LoginContext; it stays WSLogin unless init
     * supplies jaas-config.
     */
    private String jaasConfig = DEFAULT_JAAS_CONFIG;
    private String cookieName;
    private String cookieDomain;
    /**
     * Kept as text; only a case-insensitive "true" makes the cookie HttpOnly, and any other value
     * or null leaves it off.
     */
    private String httponlyCookie;
    /**
     * When true, logout first asks the admin service to purge the user from the authentication
     * cache; init sets it and each login may override it.
     */
    private boolean enableForceGlobalLogout = false;

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(WebSphereLoginModule.class,
        RalsalorLogger.MessagesBundles.CORE );

    @Override
    public void init(Map<String, String> options) throws MissingConfigurationOptionException {
        logger.debug("init", "options Map: " +(null==options ? "null" : options.toString()));

        // Each recognised key is removed from the map, so the caller's map is left holding only
        // the keys this method does not handle. An absent key leaves its field as it was, so
        // jaasConfig keeps its default and the role and cookie fields keep earlier values.
        String opt = options.remove(OPTION_ROLE);
        if (opt != null) {
            role = opt;
        }

        opt = options.remove(OPTION_JAAS_CONFIG);
        if (opt != null) {
            jaasConfig = opt;
        }

        opt = options.remove("cookie-name");
        if (opt != null) {
            cookieName = opt;
        }

        opt = options.remove("cookie-domain");
        if (opt != null) {
            cookieDomain = opt;
        }

        opt = options.remove("httponly-cookie");
        if (opt != null) {
            httponlyCookie = opt;
        }

        // Reset before reading, so a later init without the option does not keep an earlier true;
        // any value other than a case-insensitive "true", such as "yes", gives false.
        enableForceGlobalLogout = false;
        opt = options.remove("ltpa-force-global-logout");
        if (opt != null) {
          enableForceGlobalLogout = opt.equalsIgnoreCase("true");
        }

        logger.debug("init", "jaasConfig = " +jaasConfig);
        logger.debug("init", "cookieName = " +cookieName);
        logger.debug("init", "cookieDomain = " +cookieDomain);
        logger.debug("init", "httponlyCookie = " +httponlyCookie);
        logger.debug("init", "[WASFGL] enableForceGlobalLogout = " +enableForceGlobalLogout);
        if (role != null) {
            logger.debug("init", "role = " +role);
        }
    }

    @Override
    public UserIdentity createIdentity(String loginModule) {
        logger.entering("createIdentity");

        // attributes is copied into a new HashMap, so a later clearUserInfo emptying attributes
        // does not empty the identity's map; the values themselves are shared.
        UserIdentity ui =
            createUserIdentity(loginModule, username, password, userDisplayName, null, new HashMap<String, Object>(attributes));

        logger.exiting("createIdentity");

        return ui;
    }

    @Override
    public boolean login(Map<String, Object> authenticationData) {
        logger.entering("login");

        boolean inRole = false;

        HttpServletRequest req = AuthenticationContext.getCurrentRequest();
        HttpServletResponse res = AuthenticationContext.getCurrentResponse();

        // populateCache gets the authentication data before username and password are used below.
        populateCache(authenticationData);

        // Logging only; the unwrapped response is not used any further.
        if (res instanceof ServletResponseWrapper) {
            ServletResponseWrapper wrapper = (ServletResponseWrapper) res;
            ServletResponse wrapped = wrapper.getResponse();
            logger.debug("login",  "wrapped response is of type " +wrapped.getClass().getName());
            logger.debug("login", "response assignable from ServletResponse = " +res.getClass().isAssignableFrom(ServletResponse.class));
        }

        // Fills only the cookie settings still null after init. An ltpa-force-global-logout entry
        // from the authenticator then replaces the init value, and it stays on this instance until
        // a later login or init changes it.
        processCookieConfig(authenticationData);
        Boolean force = (Boolean) authenticationData.get("ltpa-force-global-logout");
        if(force != null) {
          enableForceGlobalLogout = force;
          logger.debug("login", "[WASFGL] enableForceGlobalLogout changed to " +enableForceGlobalLogout+" as forced by the authenticator");
        }

        // Check to see if anyone is already logged in.
        // If so, we won't do a login().
        // If there is no password, assume someone did a container login
        // and will not do a login().
        if (password != null) {
            String remoteUser = req.getRemoteUser();
            // do this check only if a user is currently logged in
            if (remoteUser != null && remoteUser.length() > 0) {
                logger.debug("login", "Username from authenticator =  \""+username+"\"");
                logger.debug("login", "User \"" +remoteUser +"\" already authenticated; will not login again");
                // With the password nulled, jaasLoginAndRoleCheck uses the existing RunAs subject
                // instead of a fresh JAAS login and does not add a new cookie.
                password = null;
            }
        }

        logger.debug("login",  "Using WebSphere JAAS login and servlet isUserInRole check");
        // Gives false when the JAAS login fails, when no subject is obtained, or when the role
        // check fails.
        inRole = jaasLoginAndRoleCheck(req, username, password);

        logger.exiting("login");
        return inRole;
    }

    @Override
    public void logout() {
        logger.entering("logout");

        HttpServletRequest req = AuthenticationContext.getCurrentRequest();
        HttpServletResponse res = AuthenticationContext.getCurrentResponse();
        // Null when HttpServletRequest has no logout() method, which selects the WebSphere
        // fallback further down.
        final Method servletLogoutMethod = getLogoutMethod();

        logger.debug("logout", "Is request null? "+(req==null));
        logger.debug("logout", "Is response null? "+(res==null));
        if (enableForceGlobalLogout) {
            logger.debug("logout",  "[WASFGL] Attempting a forced global logout for WAS, as required");
            try {
              logger.debug("logout",  "[WASFGL] Beginning a run as system...");
              // The purge runs under the system identity through runAsSystem. An exception from
              // the reflective lookups, from a null admin service or from an empty query reaches
              // the catch below, which only logs it, so the rest of logout still runs.
              ContextManagerFactory.getInstance().runAsSystem(new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws Exception {
                  ObjectName secAdminObjectNameQuery = new ObjectName("WebSphere:type=SecurityAdmin,*");
                  logger.debug("logout",  "[WASFGL] Attempting reflection against the WebSphere Management AdminService");

                  // Connect to the Admin Service using reflection
                  Class adminServiceClass = Class.forName("com.ibm.websphere.management.AdminService");
                  // The admin classes are loaded by name at run time, so a ClassNotFoundException
                  // here is handled like any other purge failure.
                  Class adminServiceFactoryClass = Class.forName("com.ibm.websphere.management.AdminServiceFactory");
                  Method adminServiceFactoryGetAdminService = adminServiceFactoryClass.getMethod("getAdminService");
                  Method adminServiceQueryNames = adminServiceClass.getMethod("queryNames", ObjectName.class, QueryExp.class);
                  Method adminServiceInvoke = adminServiceClass.getMethod("invoke", ObjectName.class, String.class, Object[].class, String[].class);

                  logger.debug("logout",  "[WASFGL] Invoking getAdminServiceMethod from AdminServiceFactory");

                  Object adminService = adminServiceFactoryGetAdminService.invoke(null);
                  if (adminService == null) {
                    logger.debug("logout",  "[WASFGL] AdminService instance is null! Cannot proceed with forced global logout");
                    throw new Exception("[WASFGL] AdminService instance is null");
                  }

                  logger.debug("logout",  "[WASFGL] Invoking queryNames from admin service object for SecurityAdmin mbean");
                  Set<Object> adminServiceQueriedObjectNames = (Set<Object>) adminServiceQueryNames.invoke(adminService, null, secAdminObjectNameQuery);

                  // Each SecurityAdmin ObjectName returned gets its own purgeUserFromAuthCache
                  // call and null entries are skipped; a null or empty result throws, so the
                  // failure gets logged.
                  if (adminServiceQueriedObjectNames != null && !adminServiceQueriedObjectNames.isEmpty()) {
                    logger.debug("logout",  "[WASFGL] Found " +adminServiceQueriedObjectNames.size() +" ObjectNames");
                    for (Object adminServiceQueriedObjectName : adminServiceQueriedObjectNames) {
                      if(adminServiceQueriedObjectName != null) {
                        logger.debug("logout",  "[WASFGL] Calling purgeUserFromAuthCache on user '" +username +"' against service object: " +adminServiceQueriedObjectName);
                        // Invoke the method on the ObjectName
                        Object[] params = {null, username};
                        // The signature names the parameter types of the two arguments so the
                        // MBean operation can be matched.
                        String[] signature = {"java.lang.String", "java.lang.String"};
                        adminServiceInvoke.invoke(adminService, adminServiceQueriedObjectName, "purgeUserFromAuthCache", params, signature);
                      }
                    }

                    logger.debug("logout",  "[WASFGL] Global logout invocation successful");
                  } else {
                    logger.debug("logout",  "[WASFGL] SecurityAdmin query returned null or empty! Cannot proceed with forced global logout");
                    throw new Exception("SecurityAdmin query returned null or empty");
                  }
                return null;
                }
              });
            } catch (Exception e) {
                logger.debug(e, "logout", "[WASFGL] Failed global logout exception: " +e.getMessage());
                e.printStackTrace();
            }
        }
        // Runs whether or not the purge succeeded and before the servlet logout, so attributes are
        // empty even if the servlet logout fails.
        clearUserInfo();
        if (req != null && res != null) {
            // Set when req.logout() fails; servletLogout wraps every failure in a
            // RuntimeException, so the catch below sees it.
            boolean servletLogoutMethodFailed = false;
            if (servletLogoutMethod != null) {
                try {
                    logger.debug("logout",  "Trying HttpServletRequest logout");
                    servletLogout(servletLogoutMethod, req);
                } catch (Exception e) {
                    logger.debug(e, "logout","HttpServletRequest logout failed with exception. Falling back to manual log out: " + ExceptionUtils.getStackTrace(e));
                    servletLogoutMethodFailed = true;
                }
            }
            // Fallback: revoke the SSO cookies on the response, then invalidate the session if one
            // is returned. Throwable is caught, so nothing from this step propagates out of
            // logout.
            if (servletLogoutMethod == null || servletLogoutMethodFailed) {
                logger.debug("logout",  "No HttpServletRequest logout() method found or servlet logout failed; trying WebSphere loutout");
                try {
                    WSSecurityHelper.revokeSSOCookies(req, res);
                    HttpSession session = HttpSessionUtil.getSession(req, false);
                    if (session != null) {
                        session.invalidate();
                    }
                } catch (Throwable t) {
                    logger.debug("logout",  "exception trying to invoke WSSecurityHelper.revokeSSOCookies: "+t.getMessage());
                    logger.warn("logout", Messages.logger.unhandledException, t.toString(), ExceptionUtils.getStackTrace(t));
                }
            }

            logger.exiting("logout");
            return;
        } else {
            // Without a request or a response, only the optional purge and clearUserInfo have run.
            logger.debug(
                    "logout",
                    "Not going to attempt further servlet based logout, request or response instance is null");
        }
    }

    @Override
    public void abort() {
        logger.entering("abort");

        // Only local state is dropped; unlike logout, no cookie is revoked and no session is
        // touched.
        clearUserInfo();

        logger.exiting("abort");
    }

    @Override
    public void handleSSOReturnStep() {
        HttpServletRequest req = AuthenticationContext.getCurrentRequest();
        HttpServletResponse res = AuthenticationContext.getCurrentResponse();

        //Get LTPA Token from attributes and create cookie
        String ltpaToken = (String) attributes.get(ATTR_LTPA_TOKEN);
        // The token is the one processCookie stored in attributes during login; if none was
        // stored, the cookie value is null. Unlike processCookie, this writes the cookie in both
        // branches, even for a user who was already authenticated.
        Cookie ltpaCookie = generateCookie(req, ltpaToken);
        if (httponlyCookie != null && httponlyCookie.equalsIgnoreCase("true")) {
            logger.debug("processCookie", "Cookie is being set as httponly in response");
            setCookieUsingHeader(res, ltpaCookie, true);
        } else {
            logger.debug("processCookie", "Cookie is being set in response");
            res.addCookie(ltpaCookie);
        }
    }

    /**
     * Shared by logout and abort; the inherited cleanup() runs after the local fields are reset.
     */
    protected void clearUserInfo() {
        logger.entering("clearUserInfo");

        userDisplayName = null;
        attributes.clear();
        cleanup();

        logger.exiting("clearUserInfo");
    }

    @SuppressWarnings("deprecation")
    private boolean jaasLoginAndRoleCheck(HttpServletRequest req, String user, String pwd) {
        logger.entering("jaasLoginAndRoleCheck");

        boolean inRole = false;
        // Stays true only on the fresh-login path; the RunAs reuse path sets it false, so an
        // already authenticated user gets no new cookie.
        boolean addCookie = true;

        Subject subject = null;

        if (pwd != null) {
            // If password is supplied we must do a fresh login to make
            // sure the RunAs Subject is set for credentials and authorization.
            logger.debug("jaasLoginAndRoleCheck",  "Calling login");
            try {
                subject = jaasLogin(user, pwd);
            } catch (LoginException e) {
                logger.debug("jaasLoginAndRoleCheck",  "Failure logging in "+user);
                logger.warn("jaasLoginAndRoleCheck", Messages.logger.unhandledException, e.toString(), ExceptionUtils.getStackTrace(e));
                // A failed login returns false at once and leaves attributes untouched.
                logger.exiting("jaasLoginAndRoleCheck");
                return false;
            }
        } else {
            // If no password is supplied we will use existing RunAs Subject,
            // used if the user was logged via SSO rather than this custom login module.
            addCookie = false;

            logger.debug("jaasLoginAndRoleCheck",  "No password found; get existing RunAs Subject");
            try {
                subject = WSSubject.getRunAsSubject();
            } catch (WSSecurityException e) {
                // subject stays null here, so the method returns false without any role check.
                logger.debug("jaasLoginAndRoleCheck",  "Unable to get RunAs Subject");
                logger.warn("jaasLoginAndRoleCheck", Messages.logger.unhandledException, e.toString(), ExceptionUtils.getStackTrace(e));
            }
        }

        // Verify a valid subject was returned by the JAAS login or get RunAs
        // subject
        if (subject != null) {

            // Check if the required role was requested, must be done within
            // WSSubject.doAs()
            if (role != null && !role.isEmpty()) {
                logger.debug("jaasLoginAndRoleCheck",  "Role specified; doing isUserInRole check");
                // roleCheck runs inside doAs with the subject just obtained; its result comes back
                // boxed as a Boolean and is unwrapped below.
                @SuppressWarnings("deprecation")
                Boolean rc =
                    (Boolean) WSSubject.doAs(subject, new PrivilegedAction() {
                        public Object run() {
                            Boolean rc = new Boolean(roleCheck(req, role));
                            return rc;
                        }
                    }, true);
                inRole = rc.booleanValue();
            } else {
                // No role was specified, so session must be ALL_AUTHENTICATED
                logger.debug("jaasLoginAndRoleCheck",  "No role specified; treating as ALL_AUTHENTICATED");
                inRole = true;
            }
        }

        // inRole can be true only when subject is non-null, so the subject calls below never see
        // null.
        if (inRole) {
            // The user is logged in and is in the required role.
            // An SSO cookie should have been set via the login() method on
            // the original request and we will reuse that here when accessing
            // protected resources directly.
            processCookie(req, subject, addCookie);
            Set<Principal> principals = subject.getPrincipals();
            // Principal is stored as the name of the first principal the set's iterator yields, or
            // "" when the set is empty; with several principals, the choice follows the set's
            // iteration order.
            String firstPrincipalStr = "";
            if (principals != null) {
                logger.debug("jaasLoginAndRoleCheck",  "Adding principal to attributes (" +principals.size() +" available)");
                Iterator<Principal> pIter = principals.iterator();
                if (pIter != null && pIter.hasNext()) {
                    logger.debug("jaasLoginAndRoleCheck",  "Principal interator is not null and contains a principal");
                    Principal firstPrincipal = pIter.next();
                    firstPrincipalStr = firstPrincipal.getName();
                }
            }
            logger.debug("jaasLoginAndRoleCheck",  "Discovered principal name: "+firstPrincipalStr);
            attributes.put(ATTR_PRINCIPAL, firstPrincipalStr);
        }

        logger.exiting("jaasLoginAndRoleCheck");
        return inRole;
    }

    private Subject jaasLogin(String user, String pwd) throws LoginException
    {
        logger.entering("jaasLogin");

        Subject subject = null;
        LoginContext lctx = null;

        try {
            // The callback handler supplies the user and password to the configured login modules.
            // A failure to build the context is logged as an error and rethrown unchanged.
            lctx =  new LoginContext(jaasConfig, new WSCallbackHandlerImpl(user, pwd));
        } catch (LoginException e) {
            logger.error(e, "jaasLogin", Messages.logger.unhandledException,
                e.getLocalizedMessage(), ExceptionUtils.getStackTrace(e));
            throw e;
        }

        try {
            // note that resulting subject is populated into runas subject for current thread
            logger.debug("jaasLogin", "Attempting login for "+user);
            lctx.login();

            logger.debug("jaasLogin", "login() returned, getting Subject from login context");

            // A null subject is returned as it is, and jaasLoginAndRoleCheck then reports false.
            subject = lctx.getSubject();
            if (subject != null) {
                logger.debug("jaasLogin", "Subject from login context: " + subject);
            }
            else {
                logger.debug("jaasLogin", "Subject from ctx null");
            }

        } catch (LoginException e) {
            logger.debug("jaasLogin",  "exception trying to invoke login()");
            logger.warn("jaasLogin", Messages.logger.unhandledException, e.toString(), ExceptionUtils.getStackTrace(e));
            throw e;
        } catch (Throwable t) {
            logger.debug("jaasLogin",  "exception trying to login and set RunAs Subject");
            logger.warn("jaasLogin", Messages.logger.unhandledException, t.toString(), ExceptionUtils.getStackTrace(t));
            LoginException le = new LoginException(t.toString());
            le.initCause(t);
            throw le;
        }

        logger.exiting("jaasLogin");
        return subject;
    }

    private boolean roleCheck(HttpServletRequest req, String role) {
        boolean inRole = false;

        // The caller principal is read only for the log line; the result depends on isUserInRole
        // alone.
        String princ = WSSubject.getCallerPrincipal();

        logger.debug("login", "About to call req.isUserInRole(\""+role+"\")");
        inRole = req.isUserInRole(role);
        logger.debug("login", "isUserInRole(\""+role+"\") returned "+inRole+" for user "+princ);

        return inRole;
    }

    private void servletLogout(Method method, HttpServletRequest req){

        try {
            logger.debug("servletLogout",  "about to invoke req.logout() via reflection");
            // Any reflective failure, including an exception thrown by logout() itself and wrapped
            // in InvocationTargetException, is logged and rethrown as a RuntimeException, which
            // logout uses to switch to the WebSphere fallback.
            method.invoke(req);
        } catch (Exception e) {
            logger.debug("servletLogout",  "exception trying to invoke logout()");
            logger.warn("servletLogout", Messages.logger.unhandledException, e.toString(), ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the LtpaToken from subject's private credential set
     * @param subject
     * @return ltpaToken as an encoded String
     */
    private String getLtpaToken(Subject subject) {

        String token = null;

        if (subject != null) {

            // Only SingleSignonToken private credentials are scanned. The result is the Base64 of
            // the first one whose name contains LtpaToken, so a name like LtpaToken2 also matches.
            // A credential that throws is logged and skipped; a null subject or no match gives
            // null.
            Set<SingleSignonToken> credentials = subject.getPrivateCredentials(SingleSignonToken.class);
            Iterator<SingleSignonToken> credentialIterator = credentials.iterator();

            while (credentialIterator.hasNext()) {
                logger.debug("getLtpaToken", "Found security credential");
                SingleSignonToken credential = credentialIterator.next();

                try {
                    byte[] credentialToken = credential.getBytes();
                    logger.debug("getLtpaToken", "Credential name is: " + credential.getName());

                    if (credential.getName().contains(ATTR_LTPA_TOKEN)) {
                        token = Base64.encodeBase64String(credentialToken);
                        logger.debug("getLtpaToken", "Found token");
                        return token;
                    }
                }
                catch (Throwable e) {
                    logger.debug("getLtpaToken", "Error while trying to get LtpaToken");
                    logger.warn("getLtpaToken", Messages.logger.unhandledException, e.toString(), ExceptionUtils.getStackTrace(e));
                }
            }
        }
        return token;
    }

    protected void processCookieConfig(Map<String, Object> authenticationData)
    {
        // Empty strings in the authentication data are ignored. cookieName always ends up
        // non-null, falling back to LtpaToken2, while the domain and the HttpOnly setting may stay
        // null. Once set, these values stay on the instance, so later authentication data cannot
        // change them.
        if (cookieName == null) {
            String opt = (String) authenticationData.get("cookie-name");
            if (opt != null && opt.length() > 0) {
                cookieName = opt;
            } else {
                cookieName = DEFAULT_COOKIE_NAME;
            }
        }

        if (cookieDomain == null) {
            String opt = (String) authenticationData.get("cookie-domain");
            if (opt != null && opt.length() > 0) {
                cookieDomain = opt;
            }
        }

        if (httponlyCookie == null) {
            String opt = (String) authenticationData.get("httponly-cookie");
            if (opt != null && opt.length() > 0) {
                httponlyCookie = opt;
            }
        }

        logger.debug("processCookieConfig", "cookieName = " +cookieName);
        logger.debug("processCookieConfig", "cookieDomain = " +cookieDomain);
        logger.debug("processCookieConfig", "httponlyCookie = " +httponlyCookie);
    }

    private void processCookie(HttpServletRequest req, Subject subject, boolean addCookie) {
        logger.entering("processCookie");
        // The token is stored even when addCookie is false, so createIdentity and
        // handleSSOReturnStep can use it later; it is null if no LTPA credential was found.
        String token = getLtpaToken(subject);
        attributes.put(ATTR_LTPA_TOKEN, token);

        if(addCookie) {
            Cookie cookie = generateCookie(req, token);

            // The response is read from AuthenticationContext here rather than passed in by the
            // caller.
            HttpServletResponse res = AuthenticationContext.getCurrentResponse();

            if(httponlyCookie != null && httponlyCookie.equalsIgnoreCase("true")) {
                logger.debug("processCookie", "Cookie is being set as httponly in response");
                setCookieUsingHeader(res, cookie, true);
            }
            else {
                logger.debug("processCookie", "Cookie is being set in response");
                res.addCookie(cookie);
            }
        }
        else {
            logger.debug("processCookie", "User already authenticated; cookie not being set in response");
        }
        logger.exiting("processCookie");
    }


    /**
     * The path is always /, and a domain is set only when getSSODomainName accepts the configured
     * one for this request's host. For example, host app.site.example.org with cookie-domain
     * example.org gives the domain example.org, while host localhost gives no domain.
     */
    private Cookie generateCookie(HttpServletRequest req, String token){
        //Set the LTPA Token in a WAS cookie
        Cookie cookie = new Cookie(cookieName, token);

        cookie.setPath("/");
        if (cookieDomain != null && cookieDomain.length() != 0) {
            String ssoDomainName = getSSODomainName(req, cookieDomain);
            if (ssoDomainName != null) {
                logger.debug("generateCookie", "SSO Domain name has been set. Domain name is: " +ssoDomainName);
                cookie.setDomain(ssoDomainName);
            }
        }
        // Secure follows the request scheme, compared case-insensitively, so HTTPS also counts.
        cookie.setSecure(req.getScheme().equalsIgnoreCase("https") ? true : false);
        return cookie;
    }

    /**
     * Builds the Set-Cookie header by hand so that HttpOnly can be appended. For name LtpaToken2,
     * value abc, path /, domain example.org, secure, and httpOnly true, the header is
     * LtpaToken2=abc; path=/; domain=example.org; secure; HttpOnly. The value is appended as
     * given, with no quoting, and addHeader adds it alongside any Set-Cookie headers already
     * present.
     */
    private void setCookieUsingHeader(HttpServletResponse res, Cookie cookie, boolean httpOnly){
        StringBuffer headerString = new StringBuffer(cookie.getName());
        headerString.append("=");
        headerString.append(cookie.getValue());
        headerString.append("; ");
        if (cookie.getPath() != null && cookie.getPath().length() > 0) {
            headerString.append("path=");
            headerString.append(cookie.getPath());
        } else {
            headerString.append("path=/");
        }
        if (cookie.getDomain() != null && cookie.getDomain().length() > 0) {
            headerString.append("; domain=");
            headerString.append(cookie.getDomain());
        }
        if (cookie.getSecure()) {
            headerString.append("; secure");
        }
        if(httpOnly) {
            headerString.append("; HttpOnly");
        }

        logger.debug("setCookieUsingHeader", "Setting cookie into response: " + cookie.getName());
        res.addHeader("Set-Cookie", headerString.toString());
    }

    private String getSSODomainName(HttpServletRequest req, String ssoDomain) {
        try {
            String host = getHostNameFromRequestURL(req);

            String ipAddr = getHostIPAddr(host);

            if(host.equals(ipAddr) || host.indexOf(".") == -1) {
                logger.debug("getSSODomainName", "URL host is an IP or locahost; no SSO domain will be set.");
                return null;
            }
            // Everything from the first dot on is compared: app.site.example.org gives
            // .site.example.org, which ends with example.org, so example.org is returned exactly
            // as configured; a suffix that does not match gives null.
            String domain = host.substring(host.indexOf("."));
            if (domain.endsWith(ssoDomain)) {
                logger.debug("getSSODomainName", "SSO domain found: " +ssoDomain);
                return ssoDomain;
            }
            else {
                return null;
            }
        } catch (MalformedURLException e) {
            logger.debug("getSSODomainName", "Unexpected exception getting request SSO domain");
            logger.warn("getSSODomainName", Messages.logger.unhandledException, e.toString(), ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    private String getHostNameFromRequestURL(HttpServletRequest req) throws MalformedURLException {
        String requestUrl = req.getRequestURL().toString();
        logger.debug("getHostNameFromRequestURL", "URL: " +requestUrl);
        URL url = new URL(requestUrl);
        String host = url.getHost().trim();
        return host;
    }

    private String getHostIPAddr(String host) {
        String iAddr = "";
        try {
            // getByName may perform a name lookup for a host name, while an IP literal is only
            // parsed. An unknown host leaves the empty string, which never equals a non-empty
            // host.
            iAddr = InetAddress.getByName(host).getHostAddress().trim();
            logger.debug("getHostIPAddr", "IP addr: " +iAddr);
        }
        catch (UnknownHostException e) {
            logger.debug("getHostIPAddr", "Exception in getting IP address for URL host, assuming URL host is not an IP");
            logger.warn("getHostIPAddr", Messages.logger.unhandledException, e.toString(), ExceptionUtils.getStackTrace(e));
        }
        return iAddr;
    }

    /**
     * logoutMethod is computed when MethodHolder is first initialized, which happens on the first
     * getLogoutMethod call; class initialization runs it once, and every instance shares the
     * result.
     */
    private static class MethodHolder {
        static final Method logoutMethod = computeLogoutMethod();
    private static Method computeLogoutMethod() {
        logger.entering("computeLogoutMethod");
        Method method = null;
        Class<? extends HttpServletRequest> clazz = HttpServletRequest.class;
        try {
            // Where the servlet API has no logout(), the lookup fails and null is kept, which
            // steers logout to the WebSphere fallback.
            method = clazz.getMethod("logout", (Class[]) null);
        } catch (NoSuchMethodException e) {
            logger.debug(e, "servletLogout", "logout() method not found on HttpServletRequest");
        }
        logger.exiting("computeLogoutMethod");
        return method;
    }
    }
    private static Method getLogoutMethod() {
        return MethodHolder.logoutMethod;
    }

    /**
     * Accessors for subclasses; the cookie values reflect init and, once a login has run,
     * processCookieConfig.
     */
    protected String getCookieName() {
      return cookieName;
    }

    protected String getCookieDomain() {
        return cookieDomain;
    }

    protected String getHttponlyCookie() {
        return httponlyCookie;
    }

    protected String getRole() {
        return role;
    }

    protected String getJaasConfig() {
        return jaasConfig;
    }
}
