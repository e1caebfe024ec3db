/*
 * Stand-in for the certificate-signing SDK: the error code and message every answer carries,
 * "0x00000000" on success.
 */
package cn.org.bjca.signet.coss.bean;

public class CossResultBase {
    private String errCode = "0x00000000";
    private String errMsg = "成功";

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Marks this answer failed with the code and a message saying what was wrong.
     */
    public void setError(String errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }
}
