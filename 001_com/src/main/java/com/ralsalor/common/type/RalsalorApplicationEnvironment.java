/*
 * Holds the deployment data of one application environment in plain fields, read and written
 * through getters and setters, except that id, skinsData and securityTest are protected and open
 * to subclasses. getSkinData looks a skin up by name in skinsData. The static
 * addPushCertificateInfo reads an archive given as bytes and copies any push certificate it finds
 * into an environment's pushCertificate and pushCertificateFileName. No method checks the fields
 * or relates them to each other, so callers must set whatever they later read.
 */
package com.ralsalor.common.type;

import com.ralsalor.common.constants.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * One environment of an application as the administration deploys it: its id, the data of its
 * descriptor (versions, skins, push and SMS settings, security test), its remote-disable and
 * authenticity rules and its archive.
 */
public class RalsalorApplicationEnvironment implements Cloneable {
    /**
     * Protected, like skinsData and securityTest, so subclasses in other packages may assign it
     * directly without going through the setter.
     */
    protected ApplicationEnvironmentId id;
    private String platformVersion;
    private String nativeVersion;
    private LoginDisplayType loginDisplayType;
    /**
     * Starts as an empty array rather than null, so on an environment whose skins were never set
     * getSkinData loops zero times and returns null.
     */
    protected SkinDeploymentData[] skinsData = new SkinDeploymentData[0];
    /**
     * nativeApp, pushEnabled and smsEnabled are false until set; nothing here ties pushEnabled to
     * the push certificate or sender fields, nor smsEnabled to smsGateway.
     */
    private boolean nativeApp;
    private boolean pushEnabled;
    private boolean smsEnabled;
    private String skinLoaderChecksum;
    private String androidPushSenderKey;
    private String androidPushSenderId;
    private String androidSharedUserId;
    /**
     * When set by addPushCertificateInfo, this holds only the bare certificate name, without the
     * meta folder path that the archive entry carries.
     */
    private String pushCertificateFileName;
    private ByteArrayWrapper pushCertificate;
    private String tags;
    protected String securityTest;
    private String iosPushSenderPassword;
    private boolean mpns;
    private String mpnsKeyAlias;
    private String mpnsKeyAliasPassword;
    private String mpnsServiceName;
    private String wnsPackageSID;
    private String wnsClientSecret;
    private String smsGateway;
    private String sha;
    private ApplicationEnvironmentAccessRule accessRule;
    private ByteArrayWrapper deployable;
    private String iosBundleId;
    private String helixSharedData;
    private String helixObscuredData;
    private String webXFrameOptions;
    private AuthenticityCheckRule authenticityRule;

    /**
     * The data of the skin with this name; null when the environment has none.
     */
    public SkinDeploymentData getSkinData(String skinName) {
        // Linear scan in array order, so with two entries of the same name the first is returned;
        // the array and each element's skin name must be non-null, since equals is called on the
        // element's name.
        for (SkinDeploymentData data : skinsData) {
            // The comparison is exact and case-sensitive; a null skinName matches nothing, because
            // equals(null) is false.
            if (data.getSkinName().equals(skinName)) {
                return data;
            }
        }
        return null;
    }

    /**
     * Sets the environment's push certificate from the APNS certificate that the archive holds in
     * its meta folder (production or sandbox); leaves it unchanged when the archive holds none.
     */
    public static void addPushCertificateInfo(RalsalorApplicationEnvironment env, byte[] wlapp) throws IOException {
        // The stream only wraps the given bytes; closing it in the finally below releases the zip
        // reader even when reading an entry throws.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(wlapp));
        try {
            // getNextEntry closes the previous entry and positions the stream at the start of the
            // next entry's data, so the read below sees only that entry.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String name = entry.getName();
                // Both names are tried on every entry, and each match overwrites both fields, so
                // when the archive holds both certificates the one later in archive order wins;
                // production followed by sandbox leaves the sandbox certificate.
                for (String certificate : new String[] {Constants.PUSH_CERT_PROD, Constants.PUSH_CERT_SANDBOX}) {
                    // The entry name must equal the folder, a slash and the certificate name
                    // exactly, so the same file in a subfolder or with other letter case is
                    // ignored.
                    if (name.equals(Constants.DEPLOYABLE_META_FOLDER + "/" + certificate)) {
                        env.setPushCertificateFileName(certificate);
                        // toByteArray reads until the stream reports its end, which a
                        // ZipInputStream does at the end of the current entry, so the wrapper
                        // holds just the certificate's bytes.
                        env.setPushCertificate(new ByteArrayWrapper(IOUtils.toByteArray(zip)));
                    }
                }
            }
        } finally {
            // Runs also when reading fails; the IOException still reaches the caller, and env may
            // by then hold a certificate copied from an earlier entry.
            zip.close();
        }
    }

    public ApplicationEnvironmentId getId() {
        return id;
    }

    public void setId(ApplicationEnvironmentId id) {
        this.id = id;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public String getNativeVersion() {
        return nativeVersion;
    }

    public void setNativeVersion(String nativeVersion) {
        this.nativeVersion = nativeVersion;
    }

    public LoginDisplayType getLoginDisplayType() {
        return loginDisplayType;
    }

    public void setLoginDisplayType(LoginDisplayType loginDisplayType) {
        this.loginDisplayType = loginDisplayType;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its elements are seen by
     * getSkinData.
     */
    public SkinDeploymentData[] getSkinsData() {
        return skinsData;
    }

    /**
     * Keeps the caller's array reference as given; getSkinData needs it to be non-null.
     */
    public void setSkinsData(SkinDeploymentData[] skinsData) {
        this.skinsData = skinsData;
    }

    public boolean isNativeApp() {
        return nativeApp;
    }

    public void setNativeApp(boolean nativeApp) {
        this.nativeApp = nativeApp;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public boolean isSmsEnabled() {
        return smsEnabled;
    }

    public void setSmsEnabled(boolean smsEnabled) {
        this.smsEnabled = smsEnabled;
    }

    public String getSkinLoaderChecksum() {
        return skinLoaderChecksum;
    }

    public void setSkinLoaderChecksum(String skinLoaderChecksum) {
        this.skinLoaderChecksum = skinLoaderChecksum;
    }

    public String getAndroidPushSenderKey() {
        return androidPushSenderKey;
    }

    public void setAndroidPushSenderKey(String androidPushSenderKey) {
        this.androidPushSenderKey = androidPushSenderKey;
    }

    public String getAndroidPushSenderId() {
        return androidPushSenderId;
    }

    public void setAndroidPushSenderId(String androidPushSenderId) {
        this.androidPushSenderId = androidPushSenderId;
    }

    public String getAndroidSharedUserId() {
        return androidSharedUserId;
    }

    public void setAndroidSharedUserId(String androidSharedUserId) {
        this.androidSharedUserId = androidSharedUserId;
    }

    public String getPushCertificateFileName() {
        return pushCertificateFileName;
    }

    public void setPushCertificateFileName(String pushCertificateFileName) {
        this.pushCertificateFileName = pushCertificateFileName;
    }

    public ByteArrayWrapper getPushCertificate() {
        return pushCertificate;
    }

    public void setPushCertificate(ByteArrayWrapper pushCertificate) {
        this.pushCertificate = pushCertificate;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getSecurityTest() {
        return securityTest;
    }

    public void setSecurityTest(String securityTest) {
        this.securityTest = securityTest;
    }

    public String getIosPushSenderPassword() {
        return iosPushSenderPassword;
    }

    public void setIosPushSenderPassword(String iosPushSenderPassword) {
        this.iosPushSenderPassword = iosPushSenderPassword;
    }

    public boolean isMPNS() {
        return mpns;
    }

    public void setMPNS(boolean mpns) {
        this.mpns = mpns;
    }

    public String getMpnsKeyAlias() {
        return mpnsKeyAlias;
    }

    public void setMpnsKeyAlias(String mpnsKeyAlias) {
        this.mpnsKeyAlias = mpnsKeyAlias;
    }

    public String getMpnsKeyAliasPassword() {
        return mpnsKeyAliasPassword;
    }

    public void setMpnsKeyAliasPassword(String mpnsKeyAliasPassword) {
        this.mpnsKeyAliasPassword = mpnsKeyAliasPassword;
    }

    public String getMpnsServiceName() {
        return mpnsServiceName;
    }

    public void setMpnsServiceName(String mpnsServiceName) {
        this.mpnsServiceName = mpnsServiceName;
    }

    public String getWNSPackageSID() {
        return wnsPackageSID;
    }

    public void setWNSPackageSID(String wnsPackageSID) {
        this.wnsPackageSID = wnsPackageSID;
    }

    public String getWNSClientSecret() {
        return wnsClientSecret;
    }

    public void setWNSClientSecret(String wnsClientSecret) {
        this.wnsClientSecret = wnsClientSecret;
    }

    public String getSmsGateway() {
        return smsGateway;
    }

    public void setSmsGateway(String smsGateway) {
        this.smsGateway = smsGateway;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public ApplicationEnvironmentAccessRule getAccessRule() {
        return accessRule;
    }

    public void setAccessRule(ApplicationEnvironmentAccessRule accessRule) {
        this.accessRule = accessRule;
    }

    public ByteArrayWrapper getDeployable() {
        return deployable;
    }

    public void setDeployable(ByteArrayWrapper deployable) {
        this.deployable = deployable;
    }

    public String getIosBundleId() {
        return iosBundleId;
    }

    public void setIosBundleId(String iosBundleId) {
        this.iosBundleId = iosBundleId;
    }

    public String getHelixSharedData() {
        return helixSharedData;
    }

    public void setHelixSharedData(String helixSharedData) {
        this.helixSharedData = helixSharedData;
    }

    public String getHelixObscuredData() {
        return helixObscuredData;
    }

    public void setHelixObscuredData(String helixObscuredData) {
        this.helixObscuredData = helixObscuredData;
    }

    public String getWebXFrameOptions() {
        return webXFrameOptions;
    }

    public void setWebXFrameOptions(String webXFrameOptions) {
        this.webXFrameOptions = webXFrameOptions;
    }

    public AuthenticityCheckRule getAuthenticityRule() {
        return authenticityRule;
    }

    public void setAuthenticityRule(AuthenticityCheckRule authenticityRule) {
        this.authenticityRule = authenticityRule;
    }
}
