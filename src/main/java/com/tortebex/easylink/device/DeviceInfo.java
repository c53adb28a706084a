/*
 * Holds a terminal's link type, display name and identifier, set once in the constructor and never
 * changed, as there are no setters. The test builds one by hand to connect, and gets others back
 * from search and the USB device list.
 */
package com.tortebex.easylink.device;

/**
 * A terminal: the identifier is the Bluetooth MAC address or the USB device name.
 */
public class DeviceInfo {
    public enum CommType {
        BLUETOOTH,
        USB
    }

    private CommType commType;
    private String name;
    private String identifier;

    public DeviceInfo(CommType commType, String name, String identifier) {
        this.commType = commType;
        this.name = name;
        this.identifier = identifier;
    }

    public CommType getCommType() {
        return commType;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
