package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * An event source of an adapter: its qualified name, its subscribed users and the messages sent
 * through it.
 */
public class EventSourceModel {

    private final String name;
    private final long numberOfSubscribedUsers;
    private final long numberOfMessagesSent;

    @ConstructorProperties({"name", "numberOfSubscribedUsers", "numberOfMessagesSent"})
    public EventSourceModel(String name, long numberOfSubscribedUsers, long numberOfMessagesSent) {
        this.name = name;
        this.numberOfSubscribedUsers = numberOfSubscribedUsers;
        this.numberOfMessagesSent = numberOfMessagesSent;
    }

    public String getName() {
        return name;
    }

    public long getNumberOfSubscribedUsers() {
        return numberOfSubscribedUsers;
    }

    public long getNumberOfMessagesSent() {
        return numberOfMessagesSent;
    }
}
