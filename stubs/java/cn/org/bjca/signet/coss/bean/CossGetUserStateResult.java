/*
 * Stand-in for the certificate-signing SDK: a user's state.
 */
package cn.org.bjca.signet.coss.bean;

public class CossGetUserStateResult extends CossResultBase {
    private final String userStateCode;

    public CossGetUserStateResult(String userStateCode) {
        this.userStateCode = userStateCode;
    }

    public String getUserStateCode() {
        return userStateCode;
    }
}
