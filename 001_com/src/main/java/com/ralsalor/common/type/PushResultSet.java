/*
 * Immutable page holder; the constructor takes the total and both arrays, and the getters return
 * them unchanged.
 */
package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * One page of push devices or subscriptions, and the total count of them.
 */
public class PushResultSet {

    /**
     * Independent of the arrays' lengths: nothing here derives it from them or checks it against
     * them.
     */
    private final long total;
    private final PushDeviceModel[] pushDeviceModels;
    /**
     * Both arrays are kept as passed, not copied, and either may be null as given.
     */
    private final PushSubscriptionModel[] pushSubscriptionModels;

    @ConstructorProperties({"total", "pushDeviceModels", "pushSubscriptionModels"})
    public PushResultSet(long total, PushDeviceModel[] pushDeviceModels, PushSubscriptionModel[] pushSubscriptionModels) {
        this.total = total;
        this.pushDeviceModels = pushDeviceModels;
        this.pushSubscriptionModels = pushSubscriptionModels;
    }

    public long getTotal() {
        return total;
    }

    public PushDeviceModel[] getPushDeviceModels() {
        return pushDeviceModels;
    }

    public PushSubscriptionModel[] getPushSubscriptionModels() {
        return pushSubscriptionModels;
    }
}
