/*
 * Stand-in for the hand-signature SDK's result listener: what the sign pad reports.
 */
package cn.org.bjca.anysign.android.api.Interface;

import cn.org.bjca.anysign.android.api.core.domain.SealSignResult;
import cn.org.bjca.anysign.android.api.core.domain.SignatureType;

public interface OnSealSignResultListener {
    void onSignResult(SealSignResult sealSignResult);

    void onCancel(int index, SignatureType signType);

    void onDismiss(int index, SignatureType signType);
}
