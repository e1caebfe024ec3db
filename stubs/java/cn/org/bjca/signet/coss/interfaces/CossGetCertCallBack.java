/*
 * Stand-in for the certificate-signing SDK: the callback CossGetCertCallBack.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossGetCertResult;

public interface CossGetCertCallBack {
    void onGetCert(CossGetCertResult result);
}
