/*
 * Holds the runtime's name, two version strings, two mode flags, an analytics console path, the
 * bitlyUsername and bitlyapikey settings and a licence summary, all as plain fields behind
 * accessors. Nothing is derived or validated, and each getter returns exactly what the last setter
 * call stored.
 */
package com.ralsalor.common.type;

/**
 * The runtime's settings and versions as the console shows them, with the summary of the licence
 * terms.
 */
public class ServerRuntimeInfo {

    private String runtimeName;
    /**
     * The project and server version strings are stored separately, and nothing here compares or
     * parses them.
     */
    private String projectRuntimeVersion;
    private String serverRuntimeVersion;
    /**
     * Both this flag and deviceTrackingEnabled are false until set.
     */
    private boolean developmentMode;
    private boolean deviceTrackingEnabled;
    /**
     * Null until set; it is stored as given, with no check that it is a path.
     */
    private String analyticsConsolePath;
    private String bitlyUsername;
    /**
     * Stored and returned as a plain string, exactly as set.
     */
    private String bitlyapikey;
    /**
     * Null until set; the getter returns the same model object that was stored.
     */
    private LicenseTermsModel licenseTermsSummary;

    public String getRuntimeName() {
        return runtimeName;
    }

    public void setRuntimeName(String runtimeName) {
        this.runtimeName = runtimeName;
    }

    public String getProjectRuntimeVersion() {
        return projectRuntimeVersion;
    }

    public void setProjectRuntimeVersion(String projectRuntimeVersion) {
        this.projectRuntimeVersion = projectRuntimeVersion;
    }

    public String getServerRuntimeVersion() {
        return serverRuntimeVersion;
    }

    public void setServerRuntimeVersion(String serverRuntimeVersion) {
        this.serverRuntimeVersion = serverRuntimeVersion;
    }

    public boolean isDevelopmentMode() {
        return developmentMode;
    }

    public void setDevelopmentMode(boolean developmentMode) {
        this.developmentMode = developmentMode;
    }

    public boolean isDeviceTrackingEnabled() {
        return deviceTrackingEnabled;
    }

    public void setDeviceTrackingEnabled(boolean deviceTrackingEnabled) {
        this.deviceTrackingEnabled = deviceTrackingEnabled;
    }

    public String getAnalyticsConsolePath() {
        return analyticsConsolePath;
    }

    public void setAnalyticsConsolePath(String analyticsConsolePath) {
        this.analyticsConsolePath = analyticsConsolePath;
    }

    public String getBitlyUsername() {
        return bitlyUsername;
    }

    public void setBitlyUsername(String bitlyUsername) {
        this.bitlyUsername = bitlyUsername;
    }

    public String getBitlyapikey() {
        return bitlyapikey;
    }

    public void setBitlyapikey(String bitlyapikey) {
        this.bitlyapikey = bitlyapikey;
    }

    public LicenseTermsModel getLicenseTermsSummary() {
        return licenseTermsSummary;
    }

    public void setLicenseTermsSummary(LicenseTermsModel licenseTermsSummary) {
        this.licenseTermsSummary = licenseTermsSummary;
    }
}
