/*
 * Stand-in for the certificate-signing SDK: a sign image, PNG in Base64.
 */
package cn.org.bjca.signet.coss.bean;

public class CossGetSignPicResult extends CossResultBase {
    private final String signPic;

    public CossGetSignPicResult(String signPic) {
        this.signPic = signPic;
    }

    public String getSignPic() {
        return signPic;
    }
}
