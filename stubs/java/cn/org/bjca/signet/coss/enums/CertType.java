/*
 * Stand-in for the certificate-signing SDK: the certificate kinds.
 */
package cn.org.bjca.signet.coss.enums;

public enum CertType {
    ALL_CERT, SM2_SIGN_CERT
}
