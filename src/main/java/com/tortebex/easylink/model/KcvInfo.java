/*
 * Pairs a mode byte with check bytes, sent along with a key; the array is kept as given, not
 * copied.
 */
package com.tortebex.easylink.model;

/**
 * Key check value: mode 0 means no check.
 */
public class KcvInfo {
    private byte kcvMode;
    private byte[] kcvData;

    public KcvInfo(byte kcvMode, byte[] kcvData) {
        this.kcvMode = kcvMode;
        this.kcvData = kcvData;
    }

    public byte getKcvMode() {
        return kcvMode;
    }

    public byte[] getKcvData() {
        return kcvData;
    }
}
