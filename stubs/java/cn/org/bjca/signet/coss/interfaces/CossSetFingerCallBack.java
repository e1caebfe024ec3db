/*
 * Stand-in for the certificate-signing SDK: the callback CossSetFingerCallBack.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossResultBase;

public interface CossSetFingerCallBack {
    void onSetFinger(CossResultBase result);
}
