/*
 * Stand-in for the certificate-signing SDK: the callback CossGetSignatureTaskListCallBack.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossGetSignListResult;

public interface CossGetSignatureTaskListCallBack {
    void onGetSignatureTaskList(CossGetSignListResult result);
}
