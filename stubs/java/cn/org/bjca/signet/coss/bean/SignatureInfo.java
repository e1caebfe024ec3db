/*
 * Stand-in for the certificate-signing SDK: one task's outcome in a batch, SUCCESS or why it
 * failed.
 */
package cn.org.bjca.signet.coss.bean;

public class SignatureInfo {
    private final String signResult;

    public SignatureInfo(String signResult) {
        this.signResult = signResult;
    }

    public String getSignResult() {
        return signResult;
    }
}
