package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * An adapter archive to deploy, or the URL it can be fetched from.
 */
public class AdapterData {

    private final byte[] data;

    @ConstructorProperties({"data"})
    public AdapterData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
