package com.ralsalor.common.type;

import java.util.ArrayList;
import java.util.List;

/**
 * The client environments an application can be deployed for. Each has an id (as clients and
 * archives name it), a category and what it supports.
 */
public enum Environment {

    AIR("air", EnvironmentCategory.DESKTOP, true, true, false),
    ANDROID("android", EnvironmentCategory.MOBILE, true, true, true),
    ANDROIDNATIVE("Androidnative", EnvironmentCategory.NATIVE, true, false, true),
    BLACKBERRY("blackberry", EnvironmentCategory.MOBILE, true, true, false),
    BLACKBERRY10("blackberry10", EnvironmentCategory.MOBILE, true, true, false),
    COMMON("common", EnvironmentCategory.WEB, false, true, false),
    EMBEDDED("desktopbrowser", EnvironmentCategory.WEB, false, true, true),
    IPAD("ipad", EnvironmentCategory.MOBILE, true, true, true),
    IPHONE("iphone", EnvironmentCategory.MOBILE, true, true, true),
    IOSNATIVE("iOSnative", EnvironmentCategory.NATIVE, true, false, true),
    JAVAMENATIVE("JavaMEnative", EnvironmentCategory.NATIVE, true, false, false),
    MOBILEWEBAPP("mobilewebapp", EnvironmentCategory.WEB, false, true, true),
    WINDOWS8("windows8", EnvironmentCategory.DESKTOP, true, true, true),
    WINDOWS8NATIVE("Windows8native", EnvironmentCategory.NATIVE, true, false, true),
    WINDOWSPHONE("windowsphone", EnvironmentCategory.MOBILE, true, true, false),
    WINDOWSPHONE8("windowsphone8", EnvironmentCategory.MOBILE, true, true, true),
    WINDOWSPHONE8NATIVE("WindowsPhone8native", EnvironmentCategory.NATIVE, true, false, true),
    WINDOWSPHONEUNIVERSAL("WindowsPhoneUniversal", EnvironmentCategory.MOBILE, true, true, true),
    WINDOWSPHONEUNIVERSALNATIVE("WindowsPhoneUniversalnative", EnvironmentCategory.NATIVE, true, false, true);

    /**
     * WEB environments are served from the server as web pages; MOBILE ones are hybrid apps on a
     * device; NATIVE ones are native apps; DESKTOP ones are desktop apps.
     */
    public enum EnvironmentCategory {
        WEB, MOBILE, NATIVE, DESKTOP
    }

    private final String id;
    private final EnvironmentCategory environmentCategory;
    private final boolean supportMultipleVersion;
    private final boolean supportWebResources;
    private final boolean supportedSessionIndependent;

    private Environment(String id, EnvironmentCategory environmentCategory, boolean supportMultipleVersion,
            boolean supportWebResources, boolean supportedSessionIndependent) {
        this.id = id;
        this.environmentCategory = environmentCategory;
        this.supportMultipleVersion = supportMultipleVersion;
        this.supportWebResources = supportWebResources;
        this.supportedSessionIndependent = supportedSessionIndependent;
    }

    /**
     * The environment with this id or name, in any letter case; null when there is none.
     */
    public static Environment get(String idOrName) {
        for (Environment environment : values()) {
            if (environment.id.equalsIgnoreCase(idOrName) || environment.name().equalsIgnoreCase(idOrName)) {
                return environment;
            }
        }
        return null;
    }

    /**
     * The names and ids of the WEB environments.
     */
    public static List<String> getWebEnvNamesAndIDs() {
        List<String> result = new ArrayList<String>();
        for (Environment environment : values()) {
            if (environment.environmentCategory == EnvironmentCategory.WEB) {
                result.add(environment.name());
                result.add(environment.id);
            }
        }
        return result;
    }

    public String getId() {
        return id;
    }

    public EnvironmentCategory getEnvironmentCategory() {
        return environmentCategory;
    }

    /**
     * False for the environments that have one version only (the server serves them as version
     * 1.0).
     */
    public boolean isSupportMultipleVersion() {
        return supportMultipleVersion;
    }

    /**
     * True for the environments whose apps are made of web resources.
     */
    public boolean isSupportWebResources() {
        return supportWebResources;
    }

    public boolean isSupportedSessionIndependent() {
        return supportedSessionIndependent;
    }

    /**
     * True for the Windows 8 style apps (desktop, phone universal, hybrid or native).
     */
    public boolean isWindows8() {
        return this == WINDOWS8 || this == WINDOWS8NATIVE || this == WINDOWSPHONEUNIVERSAL || this == WINDOWSPHONEUNIVERSALNATIVE;
    }

    /**
     * True for the hybrid environments whose direct update can send only the changes since the
     * client's version.
     */
    public boolean isSupportDifferentialDI() {
        return this == ANDROID || this == IPHONE || this == IPAD || this == WINDOWSPHONE8;
    }

    /**
     * The platform of the devices the environment runs on.
     */
    public String getDevicePlatform() {
        switch (this) {
        case ANDROID:
        case ANDROIDNATIVE:
            return "Android";
        case IPAD:
        case IPHONE:
        case IOSNATIVE:
            return "iOS";
        case BLACKBERRY:
        case BLACKBERRY10:
            return "BlackBerry";
        case WINDOWSPHONE:
        case WINDOWSPHONE8:
        case WINDOWSPHONE8NATIVE:
            return "Windows Phone";
        case WINDOWS8:
        case WINDOWS8NATIVE:
        case WINDOWSPHONEUNIVERSAL:
        case WINDOWSPHONEUNIVERSALNATIVE:
            return "Windows";
        case JAVAMENATIVE:
            return "Java ME";
        case AIR:
            return "Adobe AIR";
        default:
            return "Web";
        }
    }
}
