/*
 * Stand-in for the certificate-signing SDK: the task list kinds, named as the task statuses.
 */
package cn.org.bjca.signet.coss.enums;

public enum SignListType {
    UNSIGN, FINISH
}
