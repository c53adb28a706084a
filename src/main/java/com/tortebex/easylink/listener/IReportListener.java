/*
 * A single-method callback, so the test passes lambdas: report bytes in, reply bytes out.
 */
package com.tortebex.easylink.listener;

/**
 * Event report: the bytes returned go back to the terminal.
 */
public interface IReportListener {
    byte[] onReport(byte[] inParam);
}
