package com.bradevel.tisane.util;

/**
 * Immutable record of one bucket move; constructor arguments map in order to code, old area, new
 * area, creator and time.
 */
public class TransferBucketRecordsInfo {
    private String bucketCode;
    private String oldWaitAreaName;
    private String newWaitAreaName;
    private String creatorName;
    private String createTime;

    public TransferBucketRecordsInfo(String bucket_code, String origin_area, String now_area, String employ, String time) {
        this.bucketCode = bucket_code;
        this.oldWaitAreaName = origin_area;
        this.newWaitAreaName = now_area;
        this.creatorName = employ;
        this.createTime = time;
    }
    public String getBucketCode() {
        return bucketCode;
    }

    public String getOldWaitAreaName() {
        return oldWaitAreaName;
    }

    public String getNewWaitAreaName() {
        return newWaitAreaName;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getCreateTime() {
        return createTime;
    }
}
