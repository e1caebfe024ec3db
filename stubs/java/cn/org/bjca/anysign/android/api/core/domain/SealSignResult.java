/*
 * Stand-in for the hand-signature SDK's sign result: the bitmap of the strokes, the evidence
 * photo (always null here: the camera is a device and the stand-in takes no photo) and the type.
 */
package cn.org.bjca.anysign.android.api.core.domain;

import android.graphics.Bitmap;

public class SealSignResult {
    public Bitmap signature;
    public byte[] eviPic;
    public SignatureType signType;

    public SealSignResult(Bitmap signature, byte[] eviPic, SignatureType signType) {
        this.signature = signature;
        this.eviPic = eviPic;
        this.signType = signType;
    }
}
