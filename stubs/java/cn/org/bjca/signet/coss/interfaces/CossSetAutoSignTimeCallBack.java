/*
 * Stand-in for the certificate-signing SDK: the callback CossSetAutoSignTimeCallBack.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossResultBase;

public interface CossSetAutoSignTimeCallBack {
    void onCossSetAutoSignTimeResult(CossResultBase result);
}
