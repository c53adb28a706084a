package com.pax.gl.utils.impl;

/**
 * Stand-in for the utility library that TLVUtils imports, which is not to be had:
 * only the member that is called.
 */
public class Convert {
    private Convert() {
    }

    /**
     * Upper-case hex of the bytes, "" for null or empty.
     */
    public static String bcdToStr(byte[] b) {
        if (null == b) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }
}
