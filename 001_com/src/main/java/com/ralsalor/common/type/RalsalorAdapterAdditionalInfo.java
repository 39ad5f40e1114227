package com.ralsalor.common.type;

/**
 * What an adapter offers beyond its descriptor: the description of its URLs (JSON text), and
 * whether it is a Java adapter.
 */
public class RalsalorAdapterAdditionalInfo {

    private String adapterName;
    private String urlsInfoJSON;
    private boolean java;

    public String getAdapterName() {
        return adapterName;
    }

    public void setAdapterName(String adapterName) {
        this.adapterName = adapterName;
    }

    public String getUrlsInfoJSON() {
        return urlsInfoJSON;
    }

    public void setUrlsInfoJSON(String urlsInfoJSON) {
        this.urlsInfoJSON = urlsInfoJSON;
    }

    public boolean isJava() {
        return java;
    }

    public void setJava(boolean java) {
        this.java = java;
    }
}
