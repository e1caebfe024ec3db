/*
 * Stand-in for the certificate-signing SDK: the ways to set a sign image.
 */
package cn.org.bjca.signet.coss.enums;

public enum SetSignImgType {
    SET_HANDWRITING
}
