/*
 * Holds a bucket code and two area-name strings, with a getter and setter for each.
 */
package com.bradevel.tisane.util;

/**
 * No constructor is declared, so every field stays null until its setter is called.
 */
public class TransferBucketInfo {
    private String bucketCode;
    private String oldWaitAreaName;
    private String oldMachineAreaName;

    public String getBucketCode() {
        return bucketCode;
    }

    public void setBucketCode(String bucketCode) {
        this.bucketCode = bucketCode;
    }

    public String getOldWaitAreaName() {
        return oldWaitAreaName;
    }

    public void setOldWaitAreaName(String oldWaitAreaName) {
        this.oldWaitAreaName = oldWaitAreaName;
    }

    public String getOldMachineAreaName() {
        return oldMachineAreaName;
    }

    public void setOldMachineAreaName(String oldMachineAreaName) {
        this.oldMachineAreaName = oldMachineAreaName;
    }
}
