/*
 * Stand-in for the certificate-signing SDK: a page of sign tasks.
 */
package cn.org.bjca.signet.coss.bean;

import java.util.List;

public class CossGetSignListResult extends CossResultBase {
    private final Integer pageNum;
    private final Integer pageSize;
    private final Integer currentNum;
    private final Integer totalNum;
    private final Integer totalPage;
    private final String certState;
    private final List<SignData> signList;

    public CossGetSignListResult(Integer pageNum, Integer pageSize, Integer currentNum, Integer totalNum, Integer totalPage, String certState, List<SignData> signList) {
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.currentNum = currentNum;
        this.totalNum = totalNum;
        this.totalPage = totalPage;
        this.certState = certState;
        this.signList = signList;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getCurrentNum() {
        return currentNum;
    }

    public Integer getTotalNum() {
        return totalNum;
    }

    public Integer getTotalPage() {
        return totalPage;
    }

    public String getCertState() {
        return certState;
    }

    public List<SignData> getSignList() {
        return signList;
    }
}
