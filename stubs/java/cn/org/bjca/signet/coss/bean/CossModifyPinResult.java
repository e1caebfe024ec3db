/*
 * Stand-in for the certificate-signing SDK: the answer of a PIN change.
 */
package cn.org.bjca.signet.coss.bean;

public class CossModifyPinResult extends CossResultBase {
}
