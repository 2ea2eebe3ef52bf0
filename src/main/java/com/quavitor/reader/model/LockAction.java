/*
 * Lists the four tag lock actions, each with a fixed integer code from 0 to 3.
 */
package com.quavitor.reader.model;

/**
 * Tag lock action.
 */
public enum LockAction {

    UNLOCK(0x00),
    LOCK(0x01),
    PERMANENT_LOCK(0x02),
    PERMANENT_UNLOCK(0x03);

    private final int code;

    LockAction(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
