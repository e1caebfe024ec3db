/*
 * Stand-in for the certificate-signing SDK: the callback CossGetUserStateCallBack.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossGetUserStateResult;

public interface CossGetUserStateCallBack {
    void onGetUserState(CossGetUserStateResult result);
}
