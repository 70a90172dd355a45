/*
 * Carries one bus event: an int code and an untyped payload, both fixed at construction.
 */
package com.sysaren.linkme.lib.bisbus.entity;

public class BusEvent {

    private final int code;
    private final Object data;

    public BusEvent(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }
}
