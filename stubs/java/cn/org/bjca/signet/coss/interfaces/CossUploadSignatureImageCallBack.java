/*
 * Stand-in for the certificate-signing SDK: the callback CossUploadSignatureImageCallBack.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossUploadSignatureResult;

public interface CossUploadSignatureImageCallBack {
    void onUploadSignatureImage(CossUploadSignatureResult result);
}
