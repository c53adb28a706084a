/*
 * One key and value pair of a page to show; the test passes a list of these to showPage.
 */
package com.tortebex.easylink.model;

public class ShowPageInfo {
    private String key;
    private String value;

    public ShowPageInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
