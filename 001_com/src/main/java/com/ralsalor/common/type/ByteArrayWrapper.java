package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * Content carried as bytes, such as an archive or a certificate, or the URL it can be fetched
 * from.
 */
public class ByteArrayWrapper {

    private final byte[] data;

    @ConstructorProperties({"data"})
    public ByteArrayWrapper(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
