/*
 * Integer codes returned by the SDK's calls: zero for success and negative values for failures
 * detected on the phone side.
 */
package com.tortebex.easylink.api;

/**
 * Result codes of the SDK; a positive code is the terminal's own result.
 */
public class ResultCode {
    public static final int SUCCESS = 0;
    public static final int PARAM_ERROR = -1;
    public static final int NOT_CONNECTED = -2;
    public static final int COMM_ERROR = -3;
    public static final int TIMEOUT = -4;
    /** Bluetooth off, device, file or service not found */
    public static final int NOT_AVAILABLE = -5;
    public static final int NO_PERMISSION = -6;
    public static final int CLIENT_REJECTED = -7;

    /**
     * Private, so the class is never instantiated.
     */
    private ResultCode() {
    }
}
