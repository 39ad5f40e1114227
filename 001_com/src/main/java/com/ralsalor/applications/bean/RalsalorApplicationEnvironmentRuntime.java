package com.ralsalor.applications.bean;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.AuthenticityCheckRule;
import com.ralsalor.common.type.ByteArrayWrapper;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.SkinDeploymentData;
import com.ralsalor.common.type.RalsalorApplicationEnvironment;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.bean.AuthenticityMode;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.auth.api.UserIdentity;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * <b> RalsalorApplicationEnvironmentRuntime</b> represents an environment that is part of a application that is deployed to the server
 * and it provide the environment run time information about it.
 */
public class RalsalorApplicationEnvironmentRuntime extends RalsalorApplicationEnvironment{

	
	
	private ProtectedResource protectedResource;
	

	/**
	 * If the environment is valid the invalidReason will be null, otheriwse it is the reason why the validation failed
	 */
	private String invalidReason = null;

	/**
	 * boolean indicating if this environment is depracated
	 */
	private boolean isDepracated = false;
	
	protected ByteArrayWrapper cachedURLContent = null;
	
	private final RalsalorServerLogger logger = new RalsalorServerLogger(RalsalorApplicationEnvironmentRuntime.class, RalsalorLogger.MessagesBundles.CORE);
	
    /**
     * Creates an environment that is identical to the application environment given as a parameter
     * 
     * @param applicationEnvironment
     *            the application environment used to create this object
     */
    public RalsalorApplicationEnvironmentRuntime(RalsalorApplicationEnvironment applicationEnvironment) {
    	setId(applicationEnvironment.getId());
    	setPlatformVersion(applicationEnvironment.getPlatformVersion());
    	setNativeVersion(applicationEnvironment.getNativeVersion());
    	setLoginDisplayType(applicationEnvironment.getLoginDisplayType());
    	setSkinsData(applicationEnvironment.getSkinsData());
    	setNativeApp(applicationEnvironment.isNativeApp());
    	setPushEnabled(applicationEnvironment.isPushEnabled());
    	setSmsEnabled(applicationEnvironment.isSmsEnabled());
    	setSkinLoaderChecksum(applicationEnvironment.getSkinLoaderChecksum());
    	setAndroidPushSenderKey(applicationEnvironment.getAndroidPushSenderKey());
    	setAndroidPushSenderId(applicationEnvironment.getAndroidPushSenderId());
    	setAndroidSharedUserId(applicationEnvironment.getAndroidSharedUserId());
    	setPushCertificateFileName(applicationEnvironment.getPushCertificateFileName());
    	setPushCertificate(applicationEnvironment.getPushCertificate());
    	setTags(applicationEnvironment.getTags());
    	setSecurityTest(applicationEnvironment.getSecurityTest());   
    	setIosPushSenderPassword(applicationEnvironment.getIosPushSenderPassword());
    	setMPNS(applicationEnvironment.isMPNS());
    	setMpnsKeyAlias(applicationEnvironment.getMpnsKeyAlias());
    	setMpnsKeyAliasPassword(applicationEnvironment.getMpnsKeyAliasPassword());
    	setMpnsServiceName(applicationEnvironment.getMpnsServiceName());
    	setWNSPackageSID(applicationEnvironment.getWNSPackageSID());
    	setWNSClientSecret(applicationEnvironment.getWNSClientSecret());
    	setSmsGateway(applicationEnvironment.getSmsGateway());
    	setSha(applicationEnvironment.getSha());
    	setAccessRule(applicationEnvironment.getAccessRule());
    	setDeployable(applicationEnvironment.getDeployable());
    	setIosBundleId(applicationEnvironment.getIosBundleId());
    	setHelixSharedData(applicationEnvironment.getHelixSharedData());
    	setHelixObscuredData(applicationEnvironment.getHelixObscuredData());
    	setWebXFrameOptions(applicationEnvironment.getWebXFrameOptions());
    	// Must come after setId and setSecurityTest, because the resource id, path, type and
    	// version are derived from id and the security test.
    	protectedResource = createProtectedResource();
    	// Must follow createProtectedResource: the override writes the mode into protectedResource
    	// and would throw on null if called earlier.
    	setAuthenticityRule(applicationEnvironment.getAuthenticityRule());
    	
    	// An invalid environment is never constructed; the exception carries the same reason that
    	// is logged. So every instance holds a valid protected resource at creation.
    	if (!isValid()) {
    		logger.error("RalsalorApplicationEnvironmentRuntime", Messages.logger.envIsNotValid, getUniqueName(), getInvalidReason());
    			throw new RuntimeException(logger.getFormatter().format(Messages.logger.envIsNotValid, getUniqueName(), getInvalidReason()));
    	}
    }

    public AuthenticityMode getCheckAuthenticity() {
        return protectedResource.getAuthenticityMode();
    }

    public String getDeviceProvisioningRealm() {
    	
        String deviceProvisioningRealm;
        
		// Falls back to "Default" when there is no security test, the test is not found, or it
		// names the reserved no-provisioning realm. A null device realm from the test is returned
		// as null.
		if (securityTest != null) {
        	
            SecurityTestArray st = Services.getAuthService().getLoginConfigurationService().getSecurityTest(securityTest);

            if (st != null) {
            	
                deviceProvisioningRealm = st.getDeviceRealm();
                
                // if deviceProvisioningRealm was set to the reserved word wl_deviceNoProvisioningRealm, we set it to be the default realm
                if ("wl_deviceNoProvisioningRealm".equals(deviceProvisioningRealm)) {
            		deviceProvisioningRealm = "Default";
                }
                
            } else {
            	
        		deviceProvisioningRealm = "Default";
            }

        } else {
        	
    		deviceProvisioningRealm = "Default";
        }

        return deviceProvisioningRealm;
    }
    
    public String getUserAuthenticationRealm() {
    	
        String userAuthenticationRealm;
        
		// Same fallback rules as the device realm, with the reserved anonymous user realm mapping
		// to "Default".
		if (securityTest != null) {
        	
            SecurityTestArray st = Services.getAuthService().getLoginConfigurationService().getSecurityTest(securityTest);

            if (st != null) {
            	
                userAuthenticationRealm = st.getUserRealm();
                
                // if userAuthenticationRealm was set to the reserved word wl_anonymousUserRealm, we set it to be the default realm
                if ("wl_anonymousUserRealm".equals(userAuthenticationRealm)) {
                	userAuthenticationRealm = "Default";
                }
                
            } else {
            	
            	userAuthenticationRealm = "Default";
            }

        } else {
        	
        	userAuthenticationRealm = "Default";
        }

        return userAuthenticationRealm;
    }

	public boolean isSupportsRemoteDisable() {
		
		ProtectedResource.Type type = findEnvironmentType(getEnvironment());
		
		// Only these three types can support remote disable, and then only with a valid resource
		// that has the remote-disable realm.
		if (type == ProtectedResource.Type.MOBILE_STRONG || type == ProtectedResource.Type.DESKTOP_WINDOWS8 || type == ProtectedResource.Type.MOBILE) {
			
			ProtectedResource resource = getProtectedResource();
			
    		if (!resource.isValid()) {
    			
    			return false;
    		}
			
			return resource.hasRealm("wl_remoteDisableRealm");
			
		} else {
			
			return false;
		}
	}
    
    protected ProtectedResource createProtectedResource() {
        String resourceId = getAPIPathResourceID();
        String path = getAuthPathPattern();
        ProtectedResource.Type type = findEnvironmentType(getEnvironment());
        
        ProtectedResource protectedResource = ProtectedResource.createDynamicProtectedResource(getVersion(), resourceId, securityTest, path, type);
        
        return protectedResource;
    }

    /**
     * @return The name of the Ralsalor application that is represented by this instance,
     * note that this is also the name of the Client application.
     */
    public String getName()
    {
        return id.getName();
    }

    /**
     * @return The {@link Environment} that is represented by this RalsalorApplicationEnvironmentRuntime
     */
    public Environment getEnvironment()
    {
        return id.getEnvironment();
    }

    /**
     * @return The id of the environment
     */
    public String getEnvironmentId()
    {
        return id.getEnvironment().getId();
    }

    /**
     * @return The version of the application that is represented by this RalsalorApplicationEnvironmentRuntime
     */
    public String getVersion()
    {
        return id.getVersion();
    }

    /**
     * @return the unique name of the application in the server
     */
    public String getUniqueName()
    {
        return GeneralUtil.getDeployableName(getName(), getEnvironment(), getVersion(), false);
    }
    
    /**
     * @return the name of the descriptor file of this application environment
     */
    public String getDescriptorFileName()
    {
        // Example: name "bank" with environment id "x" gives "bank_x.xml".
        return getName() + "_" + getEnvironmentId() + ".xml";
    }
    
    /**
     * @param skin Name of the Skin to be checked
     * @return the checksum of this application environment
     */
    public Long getChecksum(String skin)
    {
    	// Returns the first skin whose name matches, or null when none does.
    	for(SkinDeploymentData data:skinsData){
    		if(data.getSkinName().equals(skin))
    			return data.getChecksum();
    	}
    	return null;
    }
    
    /**
     * Checksum of the distributable which was deployed previously
     * 
     * @param skin Skin to be checked.
     * @return Checksum of the distributable of the specified skin deployed previously.
     * */
    public Long getPreviousDeployChecksum(String skin)
    {
    	SkinDeploymentData skinData = getSkinData(skin);
    	if (skinData != null) {
    		return skinData.getPreviousDeployChecksum();
    	}
    	return null;
    }
    
    /**
     * @param skin Name of the Skin to be checked
     * @return the size of this application environment
     */
    public Long getUnpackedSize(String skin)
    {
    	for(SkinDeploymentData data:skinsData){
    		if(data.getSkinName().equals(skin))
    			return data.getUnpackedSize();
    	}
    	return null;
    }

    /**
     * @return the unique name of this environment, as returned by {@link #getUniqueName()}
     */
    public String toString()
    {
        return getUniqueName();
    }
    
    
	private String getAPIPathResourceID() {
		// Example: name "bank", environment id "x", version "1.0" gives "bank:x:1.0:api".
		return getName() + ":" + getEnvironment().getId() + ":" + getVersion() + ":api";
	}
	
	private String getAuthPathPattern() {
		URL url = GadgetAPIRequestCoder.encodeGadgetRequestURLRoot(getName(), getEnvironment().getId(), null, false);
		// The trailing "*" makes the pattern cover everything under the application's gadget root
		// path.
		String pattern = url.getPath() + "*";
		
		return pattern;
	}
    
	
	public String getInvalidReason() {
		return invalidReason;
	}
	

	public boolean isSupportsAuthenticity() {
        // Without a security test the environment never supports authenticity.
        return securityTest != null ? Services.getLoginService().includesAuthenticityTest(securityTest) : false;
	}

	
	
	/**
	 * Validates the environment, if it fails validation than isValid() method will return false
	 * 
	 * @return true if the environment is valid otherwise false
	 * 
	 */
	public boolean isValid() {
		// Side effect: sets invalidReason on failure. It is never reset to null on a later
		// success.
		if (!getProtectedResource().isValid()) {
			invalidReason = logger.getFormatter().format(Messages.logger.failedToValidateApplication, 
					protectedResource.getInvalidReason());
			return false;
		}
		return true;		
	}

	public ProtectedResource getProtectedResource() {
		return protectedResource;
	}
	

	public Set<String> getAvailableSkins(){
		// A set, so duplicate skin names appear once.
		Set<String> skins = new HashSet<String>();
		for (SkinDeploymentData data: skinsData) {
			skins.add(data.getSkinName());
		}
		return skins;
	}

	public UserIdentity getUserRealmIdentity() {

		return GadgetUtils.getAuthService().getUserRealmIdentity();
	}
	
	public boolean isDepracated() {
		return isDepracated;
	}

	public void setAsDepracated() {
		isDepracated = true;
	}

	@Override
	public RalsalorApplicationEnvironmentRuntime clone() throws CloneNotSupportedException {
		RalsalorApplicationEnvironmentRuntime newClone = (RalsalorApplicationEnvironmentRuntime)super.clone();
		// The protected resource is cloned, so changing the authenticity mode on the clone leaves
		// the original unchanged.
		newClone.protectedResource = protectedResource != null ? protectedResource.clone() : null;
		newClone.invalidReason = this.invalidReason;
		return newClone;
	}
	

	public static ProtectedResource.Type findEnvironmentType(Environment environment) {
		ProtectedResource.Type type = ProtectedResource.Type.WEB;

		// determine if environment is mobile or native or windows 8
		if (environment.getEnvironmentCategory() == Environment.EnvironmentCategory.MOBILE
				|| environment.getEnvironmentCategory() == Environment.EnvironmentCategory.NATIVE
				|| environment == Environment.WINDOWS8) {
			// MOBILE_STRONG or DESKTOP_WINDOWS8 for the listed environments, else MOBILE
			switch (environment) {
			case ANDROID:
			case ANDROIDNATIVE:
			case IPAD:
			case IPHONE:
			case IOSNATIVE:
			case WINDOWSPHONE8:
			case WINDOWSPHONE8NATIVE:
			case WINDOWSPHONEUNIVERSALNATIVE:
			case WINDOWSPHONEUNIVERSAL:
			case BLACKBERRY10:
				type = ProtectedResource.Type.MOBILE_STRONG;
				break;
			case WINDOWS8:
			case WINDOWS8NATIVE:
				type = ProtectedResource.Type.DESKTOP_WINDOWS8;
				break;

			default:
				type = ProtectedResource.Type.MOBILE;
			}
		}

		return type;
	}
	
	@Override
	public void setAuthenticityRule(AuthenticityCheckRule authenticityRule) {
		super.setAuthenticityRule(authenticityRule);
		// Keeps the protected resource's mode in step with the stored rule on every later change,
		// not only in the constructor.
		protectedResource.setAuthenticityMode(convert(authenticityRule));
	}

	private static AuthenticityMode convert(AuthenticityCheckRule authenticityRule) {
		
		// Null and NONE disable the check; BASIC and EXTENDED both enable it. Other constants map
		// by equal name, and valueOf throws IllegalArgumentException if AuthenticityMode has no
		// such name.
		if (authenticityRule == null) {
			return AuthenticityMode.DISABLED;
		}

		switch (authenticityRule) {
		
			case NONE  :
				return AuthenticityMode.DISABLED;
				
			case BASIC  :
				return AuthenticityMode.ENABLED;
				
			case EXTENDED  :
				return AuthenticityMode.ENABLED;
				
			default:
				return AuthenticityMode.valueOf(authenticityRule.name());
				
		} //switch
	}
	
	
	public String getPublishUrl() {
		
		// Only MOBILEWEBAPP and EMBEDDED have a publish URL; all others return null. Example: app
		// "bank" with environment id "x" gives the services URL followed by "www/bank/x/". The
		// base is concatenated as is, so it needs its own trailing slash.
		if (Environment.MOBILEWEBAPP.getId().equals(getEnvironmentId()) 
		 || Environment.EMBEDDED.getId().equals(getEnvironmentId())) {
			
			String appName = getName();
			
			String path = MessageFormat.format("www/{0}/{1}/", appName, getEnvironmentId());
	        
			try {
				return new URL(GadgetUtils.getProps().getGadgetServicesURL() + path).toExternalForm();
			} catch (MalformedURLException e) {
				logger.debug(e, "getPublishUrl", e.getMessage());
				return null;
			}
		}
		return null;
	}
}
