/*
 * A single-method callback, used as a lambda; the test's listener returns null.
 */
package com.tortebex.easylink.listener;

/**
 * Report status: the bytes returned go back to the terminal.
 */
public interface IReportStatusListener {
    byte[] onReportStatus(byte[] inParam);
}
