/*
 * Holds what a sender reports after queueing a message: an estimated delay in milliseconds and a
 * device count, both changeable after construction.
 */
package com.ibm.pushworks.server.cloudant;

public class NotificationSummary {
    /**
     * The platform sender fills this with summed per-platform estimates, while the tag and user
     * senders pass 0.
     */
    private long delayTimeoutInms;
    private int numDevices;
    public NotificationSummary(long delayTimeout, int totalDevices){
        this.delayTimeoutInms =  delayTimeout;
        this.numDevices = totalDevices;
    }
    public long getDelayTimeoutInms() {
        return delayTimeoutInms;
    }
    public void setDelayTimeoutInms(long delayTimeoutInms) {
        this.delayTimeoutInms = delayTimeoutInms;
    }
    public int getNumDevices() {
        return numDevices;
    }
    public void setNumDevices(int numDevices) {
        this.numDevices = numDevices;
    }
}
