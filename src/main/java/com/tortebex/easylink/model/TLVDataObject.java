/*
 * Tag and value bytes of one TLV entry, kept by reference; the length is not stored but comes from
 * the value.
 */
package com.tortebex.easylink.model;

public class TLVDataObject {
    private byte[] tag;
    private byte[] value;

    public TLVDataObject(byte[] tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public byte[] getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }
}
