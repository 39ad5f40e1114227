package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * A push service (mediator) the runtime sends through, by its type.
 */
public class PushServiceModel {

    private final String type;

    @ConstructorProperties({"type"})
    public PushServiceModel(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
