/*
 * Stand-in for the certificate-signing SDK: a user's certificates, each in Base64 DER.
 */
package cn.org.bjca.signet.coss.bean;

import cn.org.bjca.signet.coss.enums.CertType;
import java.util.HashMap;

public class CossGetCertResult extends CossResultBase {
    private final HashMap<CertType, String> certMap;

    public CossGetCertResult(HashMap<CertType, String> certMap) {
        this.certMap = certMap;
    }

    public HashMap<CertType, String> getCertMap() {
        return certMap;
    }
}
