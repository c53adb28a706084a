/*
 * Holds the key type, index and key bytes as given, with no checks and no copy, so later changes
 * to the array show through the getter.
 */
package com.tortebex.easylink.model;

public class KeyInfo {
    private byte keyType;
    private byte keyIndex;
    private byte[] keyData;

    public KeyInfo(byte keyType, byte keyIndex, byte[] keyData) {
        this.keyType = keyType;
        this.keyIndex = keyIndex;
        this.keyData = keyData;
    }

    public byte getKeyType() {
        return keyType;
    }

    public byte getKeyIndex() {
        return keyIndex;
    }

    public byte[] getKeyData() {
        return keyData;
    }
}
