/*
 * Stand-in for the certificate-signing SDK: one task's signature (Base64), its id and the signing certificate (Base64).
 */
package cn.org.bjca.signet.coss.bean;

public class CossSignResult extends CossResultBase {
    private final String signature;
    private final String signId;
    private final String cert;

    public CossSignResult(String signature, String signId, String cert) {
        this.signature = signature;
        this.signId = signId;
        this.cert = cert;
    }

    public String getSignature() {
        return signature;
    }

    public String getSignId() {
        return signId;
    }

    public String getCert() {
        return cert;
    }
}
