/*
 * Lists eight error names as enum constants, with no fields or methods.
 */
package com.ibm.pushworks.server.notification.gcm;

public enum GCMErrorMessage {
    InternalServerError,
    Unavailable,
    NotRegistered,
    MissingRegistration,
    InvalidRegistration,
    MismatchSenderId,
    MessageTooBig,
    InvalidTtl;
}
