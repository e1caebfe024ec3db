/*
 * Stand-in for the certificate-signing SDK: a batch signing's answer, one entry per task.
 */
package cn.org.bjca.signet.coss.bean;

import java.util.List;

public class CossBatchSignResult extends CossResultBase {
    private final List<SignatureInfo> signatureList;

    public CossBatchSignResult(List<SignatureInfo> signatureList) {
        this.signatureList = signatureList;
    }

    public List<SignatureInfo> getSignatureList() {
        return signatureList;
    }
}
