/*
 * Stand-in for the certificate-signing SDK: a new sign image, PNG in Base64.
 */
package cn.org.bjca.signet.coss.bean;

public class CossUploadSignatureResult extends CossResultBase {
    private final String image;

    public CossUploadSignatureResult(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
