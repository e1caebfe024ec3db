/*
 * Stand-in for the certificate-signing SDK: the PIN typed and checked.
 */
package cn.org.bjca.signet.coss.bean;

public class CossSignPinResult extends CossResultBase {
    private final String pin;

    public CossSignPinResult(String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }
}
