/*
 * Stand-in for the certificate-signing SDK: the callback CossGetSignPicCallBack.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossGetSignPicResult;

public interface CossGetSignPicCallBack {
    void onCossGetSignPicResult(CossGetSignPicResult result);
}
