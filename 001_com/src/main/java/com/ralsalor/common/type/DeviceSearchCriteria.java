package com.ralsalor.common.type;

/**
 * Which devices to list: those whose friendly name or user id matches name (all when name is
 * null), limit at most, from the page that bookmark names (the first page when null).
 */
public class DeviceSearchCriteria {

    private String name;
    private String bookmark;
    private int limit;

    public DeviceSearchCriteria() {
    }

    public DeviceSearchCriteria(String name, String bookmark, int limit) {
        this.name = name;
        this.bookmark = bookmark;
        this.limit = limit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBookmark() {
        return bookmark;
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
