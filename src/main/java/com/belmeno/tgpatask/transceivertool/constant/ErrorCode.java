/*
 * Result codes for local tasks; getKey gives the int that ILocalTask methods return, with 0
 * meaning success.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public enum ErrorCode {
    SUCCESS(0),
    ERROR_DATA_INIT_INVALID(1),
    ERROR_HTTP_RESP_NULL(2),
    ERROR_TASK_FAIL_UNKNOWN(3);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
