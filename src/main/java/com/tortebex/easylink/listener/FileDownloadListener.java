/*
 * Reports progress as bytes sent out of the total, then one final result code.
 */
package com.tortebex.easylink.listener;

public interface FileDownloadListener {
    void onDownloadProgress(long current, long total);

    void onDownloadResult(int resultCode);
}
