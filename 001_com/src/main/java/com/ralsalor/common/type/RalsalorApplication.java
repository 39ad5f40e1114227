/*
 * Mutable application holder built either empty and then filled through setters, or from thirteen
 * descriptor values at once; environments are added afterwards through setEnvironments, since
 * neither constructor takes them. Every getter returns the stored value unchanged, and no setter
 * checks its input.
 */
package com.ralsalor.common.type;

/**
 * An application as the administration deploys it: its descriptor's data and its environments.
 */
public class RalsalorApplication {

    private String name;
    private String displayName;
    private String description;
    private String authorName;
    private String authorEmail;
    private String platformVersion;
    private String mainFile;
    private String languagePreferences;
    /**
     * languagePreferences and userIdentityRealms are each stored as one string and never split
     * here.
     */
    private String userIdentityRealms;
    /**
     * Stored as given; 0 is both the default and a value that may be passed, so the two cannot be
     * told apart here.
     */
    private long tokenExpirationSeconds;
    private TargetCategory targetCategory;
    private String licenseAppType;
    /**
     * Unlike environments, this starts null, so getBeaconTriggerAssociations returns null until it
     * is set through the constructor or the setter.
     */
    private BeaconTriggerAssociationDetailModel[] beaconTriggerAssociations;
    /**
     * Starts as an empty array so getEnvironments returns an empty array, not null, for a new
     * application; setEnvironments(null) replaces it, and getEnvironments then returns null.
     */
    private RalsalorApplicationEnvironment[] environments = new RalsalorApplicationEnvironment[0];

    /**
     * Leaves every string and the target category null and tokenExpirationSeconds 0, for filling
     * through setters.
     */
    public RalsalorApplication() {
    }

    /**
     * Fills every field but environments, which keeps its empty default; a fresh instance's
     * getEnvironments() has length 0 until setEnvironments is called.
     */
    public RalsalorApplication(String name, String displayName, String description, String authorName,
            String authorEmail, String platformVersion, String mainFile, String languagePreferences,
            String userIdentityRealms, long tokenExpirationSeconds, TargetCategory targetCategory,
            String licenseAppType, BeaconTriggerAssociationDetailModel[] beaconTriggerAssociations) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.authorName = authorName;
        this.authorEmail = authorEmail;
        this.platformVersion = platformVersion;
        this.mainFile = mainFile;
        this.languagePreferences = languagePreferences;
        this.userIdentityRealms = userIdentityRealms;
        this.tokenExpirationSeconds = tokenExpirationSeconds;
        this.targetCategory = targetCategory;
        this.licenseAppType = licenseAppType;
        this.beaconTriggerAssociations = beaconTriggerAssociations;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public void setAuthorEmail(String authorEmail) {
        this.authorEmail = authorEmail;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public String getMainFile() {
        return mainFile;
    }

    public void setMainFile(String mainFile) {
        this.mainFile = mainFile;
    }

    /**
     * The languages of the application's messages, comma separated.
     */
    public String getLanguagePreferences() {
        return languagePreferences;
    }

    public void setLanguagePreferences(String languagePreferences) {
        this.languagePreferences = languagePreferences;
    }

    /**
     * The realms of the user identities, comma separated.
     */
    public String getUserIdentityRealms() {
        return userIdentityRealms;
    }

    public void setUserIdentityRealms(String userIdentityRealms) {
        this.userIdentityRealms = userIdentityRealms;
    }

    public long getTokenExpirationSeconds() {
        return tokenExpirationSeconds;
    }

    public void setTokenExpirationSeconds(long tokenExpirationSeconds) {
        this.tokenExpirationSeconds = tokenExpirationSeconds;
    }

    public TargetCategory getTargetCategory() {
        return targetCategory;
    }

    public void setTargetCategory(TargetCategory targetCategory) {
        this.targetCategory = targetCategory;
    }

    public String getLicenseAppType() {
        return licenseAppType;
    }

    public void setLicenseAppType(String licenseAppType) {
        this.licenseAppType = licenseAppType;
    }

    public BeaconTriggerAssociationDetailModel[] getBeaconTriggerAssociations() {
        return beaconTriggerAssociations;
    }

    public void setBeaconTriggerAssociations(BeaconTriggerAssociationDetailModel[] beaconTriggerAssociations) {
        // The array passed is stored and returned as the same reference, not a copy.
        this.beaconTriggerAssociations = beaconTriggerAssociations;
    }

    public RalsalorApplicationEnvironment[] getEnvironments() {
        return environments;
    }

    public void setEnvironments(RalsalorApplicationEnvironment[] environments) {
        // Stores the array itself, not a copy, so later changes to its elements show through
        // getEnvironments.
        this.environments = environments;
    }
}
