/*
 * Holds three two-dimensional String tables, yfInfo, ckInfo and allInfo, along with a long id for
 * each. The constructor sizes the tables, and getters and setters pass the array references in and
 * out without copying.
 */
package com.bradevel.tisane.vo;

import java.lang.reflect.Array;

//药房出库表
public class YfckInfo {
    
    private String[][] yfInfo;
    private String[][] ckInfo;
    private String[][] allInfo;
    private long yfid;
    private long ckid;
    private long allId;

    public long getAllId() {
        return allId;
    }

    public void setAllId(long allId) {
        this.allId = allId;
    }

    public String[][] getAllInfo() {
        return allInfo;
    }

    public void setAllInfo(String[][] allInfo) {
        this.allInfo = allInfo;
    }
    /**
     * The argument order is ck, yf, all, which differs from the allocation order. yfInfo becomes 2
     * × yfindex, ckInfo 2 × ckindex and allInfo 3 × allindex, with all cells null; for example,
     * (4, 3, 5) gives 2×3, 2×4 and 3×5. A negative size throws NegativeArraySizeException.
     */
    public   YfckInfo(int ckindex,int yfindex,int allindex) {
        yfInfo = (String[][]) Array.newInstance(String.class, 2, yfindex);
        ckInfo = (String[][]) Array.newInstance(String.class, 2, ckindex);
        allInfo = (String[][]) Array.newInstance(String.class, 3, allindex);
    }

    public long getYfid() {
        return yfid;
    }

    public void setYfid(long yfid) {
        this.yfid = yfid;
    }

    public long getCkid() {
        return ckid;
    }

    public void setCkid(long ckid) {
        this.ckid = ckid;
    }

    public String[][] getYfInfo() {
        return yfInfo;
    }

    public void setYfInfo(String[][] yfInfo) {
        this.yfInfo = yfInfo;
    }

    public String[][] getCkInfo() {
        return ckInfo;
    }

    public void setCkInfo(String[][] ckInfo) {
        this.ckInfo = ckInfo;
    }

    /**
     * Takes the other object's yf and ck arrays by reference, so later cell writes are seen by
     * both objects; allInfo and the ids are left as they were.
     */
    private void setYfckInfo(YfckInfo yfckInfo){
        this.yfInfo = yfckInfo.getYfInfo();
        this.ckInfo = yfckInfo.getCkInfo();
    }

}
