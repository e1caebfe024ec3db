/*
 * Stand-in for the certificate-signing SDK: the fingerprint settings.
 */
package cn.org.bjca.signet.coss.enums;

public enum CossSetFingerType {
    ENABLE_FINGER, DISABLE_FINGER
}
