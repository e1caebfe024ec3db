/*
 * Stand-in for the certificate-signing SDK: the callback CossBatchSignCallBack.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossBatchSignResult;

public interface CossBatchSignCallBack {
    void onCossBatchSignResult(CossBatchSignResult result);
}
