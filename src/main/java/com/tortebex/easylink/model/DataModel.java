/*
 * Two enums: the data type that chooses the TLV tag rules, and the link mode.
 */
package com.tortebex.easylink.model;

public class DataModel {
    public enum DataType {
        TRANSACTION_DATA,
        CONFIGURATION_DATA
    }

    public enum ProtocolType {
        PROTOCOL,
        ONLY_CHARGE
    }
}
