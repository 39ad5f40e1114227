package com.ralsalor.common.type;

/**
 * What a beacon sets off in an application: the trigger's type, the proximity it needs, how long
 * the device must dwell (dwell triggers), and the payload of its action (JSON text).
 */
public class BeaconTriggerModel {

    private String triggerName;
    private TriggerType triggerType;
    private ProximityState proximityState;
    private long dwellingTime;
    private String actionPayload;

    public String getTriggerName() {
        return triggerName;
    }

    public void setTriggerName(String triggerName) {
        this.triggerName = triggerName;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public ProximityState getProximityState() {
        return proximityState;
    }

    public void setProximityState(ProximityState proximityState) {
        this.proximityState = proximityState;
    }

    public long getDwellingTime() {
        return dwellingTime;
    }

    public void setDwellingTime(long dwellingTime) {
        this.dwellingTime = dwellingTime;
    }

    public String getActionPayload() {
        return actionPayload;
    }

    public void setActionPayload(String actionPayload) {
        this.actionPayload = actionPayload;
    }
}
