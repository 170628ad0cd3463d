/*
 * Immutable record of a bucket code, a recipe code, a soak state code and an int time, set once by
 * the constructor and read through getters. The constructor's area_time argument is stored as time
 * and returned by getTime.
 */
package com.bradevel.tisane.util;

public class SoakSearchItem {
    private String bucketCode;
    private String sysRecipeCode;
    private String soakState;
    private int    time;

    public SoakSearchItem(String bucket_Code, String sys_Recipe_Code, String soak_State,int area_time){
        this.bucketCode     = bucket_Code;
        this.sysRecipeCode  = sys_Recipe_Code;
        this.soakState = soak_State;
        this.time = area_time;

    }

    public String getBucketCode() {
        return bucketCode;
    }
    public String getSysRecipeCode() {
        return sysRecipeCode;
    }

    public int getTime() {
        return time;
    }
    public String getSoakState() {
        return soakState;
    }
}
