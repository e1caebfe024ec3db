/*
 * Stand-in for the certificate-signing SDK: the answer of clearing a user's certificate.
 */
package cn.org.bjca.signet.coss.bean;

public class CossClearCertResult extends CossResultBase {
}
