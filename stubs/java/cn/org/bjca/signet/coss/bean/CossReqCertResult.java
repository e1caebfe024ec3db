/*
 * Stand-in for the certificate-signing SDK: a registration's answer.
 */
package cn.org.bjca.signet.coss.bean;

public class CossReqCertResult extends CossResultBase {
    private final String msspID;
    private final String name;
    private final String certState;

    public CossReqCertResult(String msspID, String name, String certState) {
        this.msspID = msspID;
        this.name = name;
        this.certState = certState;
    }

    public String getMsspID() {
        return msspID;
    }

    public String getName() {
        return name;
    }

    public String getCertState() {
        return certState;
    }
}
