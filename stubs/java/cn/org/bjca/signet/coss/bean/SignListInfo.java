/*
 * Stand-in for the certificate-signing SDK: which task list to fetch, the page (from 1) and its
 * size, and the creation dates to keep.
 */
package cn.org.bjca.signet.coss.bean;

import cn.org.bjca.signet.coss.enums.SignListType;

public class SignListInfo {
    private Integer pageNum;
    private Integer pageSize;
    private String beginDate;
    private String endDate;
    private SignListType signListType;

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public SignListType getSignListType() {
        return signListType;
    }

    public void setSignListType(SignListType signListType) {
        this.signListType = signListType;
    }
}
