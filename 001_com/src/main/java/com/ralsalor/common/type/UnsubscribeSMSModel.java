package com.ralsalor.common.type;

import java.beans.ConstructorProperties;
import java.util.List;

/**
 * The phone numbers that were unsubscribed from SMS notifications, and those that could not be.
 */
public class UnsubscribeSMSModel {

    private final List<String> success;
    private final List<String> failure;

    @ConstructorProperties({"success", "failure"})
    public UnsubscribeSMSModel(List<String> success, List<String> failure) {
        this.success = success;
        this.failure = failure;
    }

    public List<String> getSuccess() {
        return success;
    }

    public List<String> getFailure() {
        return failure;
    }
}
