/*
 * An immutable value key: equals and hashCode both cover all three fields, so two ids built from
 * the same values match in hash maps and sets. @ConstructorProperties lets the JMX MXBean mapping
 * rebuild an id from its name, environment and version.
 */
package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * Identifies one deployed environment of an application: the application's name, the
 * environment and the version.
 */
public class ApplicationEnvironmentId {

    private final String name;
    private final Environment environment;
    private final String version;

    @ConstructorProperties({"name", "environment", "version"})
    public ApplicationEnvironmentId(String name, Environment environment, String version) {
        this.name = name;
        this.environment = environment;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ApplicationEnvironmentId)) {
            return false;
        }
        ApplicationEnvironmentId other = (ApplicationEnvironmentId) obj;
        // Environments are compared by identity, while names and versions go through the null-safe
        // eq.
        return eq(name, other.name) && environment == other.environment && eq(version, other.version);
    }

    private static boolean eq(String a, String b) {
        // Two nulls count as equal; a null and a non-null value never do.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Each null part counts as 0. For example, with name and environment null and version "1",
        // the hash is (0*31+0)*31+49 = 49.
        return ((name == null ? 0 : name.hashCode()) * 31 + (environment == null ? 0 : environment.hashCode())) * 31
                + (version == null ? 0 : version.hashCode());
    }

    /**
     * For example bank-android-1.0.
     */
    @Override
    public String toString() {
        // A null field prints as the text "null", as string concatenation gives it.
        return name + "-" + (environment == null ? null : environment.getId()) + "-" + version;
    }
}
