/*
 * Stand-in for the hand-signature SDK's signature object: one signature at an index, its signer
 * and how its sign pad looks. The OCR, brush and camera settings are kept but not used: the
 * stand-in recognises no writing and takes no photo.
 */
package cn.org.bjca.anysign.android.api.core;

public class SealSignObj {
    final int index;
    public Signer Signer;
    public int single_width;
    public int single_height;
    public boolean nessesary;
    public int penColor;
    public String title;
    public int titleSpanFromOffset;
    public int titleSpanToOffset;
    public boolean isdistinguish;
    public int ocrErrorTime;
    public boolean isNoBrushes;
    public int penSize;
    public boolean openCamera;
    public boolean isAddEvidence;

    public SealSignObj(int index, Signer signer) {
        this.index = index;
        this.Signer = signer;
    }
}
