/*
 * Immutable record of one soak bucket's search result; most getters return the fields as stored.
 * getStartSoakTime and getSoakTime wrap their values in labels, so soakTime "30" gives
 * "浸泡时间：30分钟". getAreaName returns the areaWaitName field.
 */
package com.bradevel.tisane.util;

public class SoakSearchDetail {
    private String bucketCode;
    private String startSoakTime;
    private String soakTime;
    private String soakState;
    private int    time;
    private String areaWaitName;
    private String sysRecipeCode;

    public SoakSearchDetail(String bucket_Code, String start_soak_time, String soak_time,
                            String soak_state, int tips_time, String area_name,String sys_recipe_code){
        this.bucketCode     = bucket_Code;
        this.startSoakTime = start_soak_time;
        this.soakTime = soak_time;
        this.soakState = soak_state;
        this.time = tips_time;
        this.areaWaitName = area_name;
        this.sysRecipeCode = sys_recipe_code;
    }

    public String getBucketCode() {
        return bucketCode;
    }
    public String getStartSoakTime() {
        return "开始浸泡："+startSoakTime;
    }
    public String getSoakTime() {
        return "浸泡时间："+soakTime+"分钟";
    }
    public String getSoakState() {
        return soakState;
    }
    public int getTime() {
        return time;
    }

    public String getAreaName() {
        return areaWaitName;
    }

    public String getSysRecipeCode() {
        return sysRecipeCode;
    }
}
