/*
 * Stand-in for the certificate-signing SDK: the callback CossSignCallBack.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossSignResult;

public interface CossSignCallBack {
    void onCossSign(CossSignResult result);
}
