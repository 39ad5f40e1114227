package com.ralsalor.common.type;

/**
 * A configuration that the runtime hands to the clients it matches: those of an application and
 * version, of a device environment, model and OS, or one device. Where several match, one for the
 * device wins, then the one of the highest priority. invalidappname names an application the
 * profile was made for that is gone.
 */
public class ConfigProfile {

    /**
     * The id of a profile that has none yet.
     */
    public static final Long INVALID_DBID = Long.valueOf(-1);

    private long dbId = INVALID_DBID;
    private String application;
    private String version;
    private String deviceEnvironment;
    private String deviceModel;
    private String deviceOs;
    private String device;
    private int priority;
    private String config;
    private String invalidappname;

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDeviceEnvironment() {
        return deviceEnvironment;
    }

    public void setDeviceEnvironment(String deviceEnvironment) {
        this.deviceEnvironment = deviceEnvironment;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getInvalidappname() {
        return invalidappname;
    }

    public void setInvalidappname(String invalidappname) {
        this.invalidappname = invalidappname;
    }

    /**
     * A copy of profile.
     */
    public static ConfigProfile createFrom(ConfigProfile profile) {
        ConfigProfile copy = new ConfigProfile();
        copy.setDbId(profile.getDbId());
        copy.setApplication(profile.getApplication());
        copy.setVersion(profile.getVersion());
        copy.setDeviceEnvironment(profile.getDeviceEnvironment());
        copy.setDeviceModel(profile.getDeviceModel());
        copy.setDeviceOs(profile.getDeviceOs());
        copy.setDevice(profile.getDevice());
        copy.setPriority(profile.getPriority());
        copy.setConfig(profile.getConfig());
        copy.setInvalidappname(profile.getInvalidappname());
        return copy;
    }

    /**
     * A profile is valid when it is given and holds a configuration.
     */
    public static boolean isConfigProfileValid(ConfigProfile profile) {
        return profile != null && profile.getConfig() != null;
    }

    @Override
    public String toString() {
        return "ConfigProfile " + dbId + " (application " + application + " " + version + ", environment " + deviceEnvironment
                + ", model " + deviceModel + ", OS " + deviceOs + ", device " + device + ", priority " + priority + ")";
    }
}
