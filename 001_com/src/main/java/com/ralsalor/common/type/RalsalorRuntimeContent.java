package com.ralsalor.common.type;

/**
 * Everything a runtime holds, as the administration sends it for a sync: the applications,
 * adapters and configuration profiles, the id of the last transaction, and the heart-beat rate of
 * the farm nodes.
 */
public class RalsalorRuntimeContent {

    private int heartBeatRate;
    private long transactionId;
    private RalsalorApplication[] applications;
    private AdapterData[] adapters;
    private ConfigProfile[] configProfiles;

    public int getHeartBeatRate() {
        return heartBeatRate;
    }

    public void setHeartBeatRate(int heartBeatRate) {
        this.heartBeatRate = heartBeatRate;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public RalsalorApplication[] getApplications() {
        return applications;
    }

    public void setApplications(RalsalorApplication[] applications) {
        this.applications = applications;
    }

    public AdapterData[] getAdapters() {
        return adapters;
    }

    public void setAdapters(AdapterData[] adapters) {
        this.adapters = adapters;
    }

    public ConfigProfile[] getConfigProfiles() {
        return configProfiles;
    }

    public void setConfigProfiles(ConfigProfile[] configProfiles) {
        this.configProfiles = configProfiles;
    }
}
