package com.ralsalor.integration.notification;

/**
 * The push mediators of the runtime. The constant names are the platform strings that scripts and
 * stored subscriptions carry, and the keys the persisted mediator records are stored under.
 */
public enum MediatorType {
	Apple, Google, Microsoft, SMS
}
