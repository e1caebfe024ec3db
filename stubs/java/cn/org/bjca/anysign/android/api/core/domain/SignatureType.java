/*
 * Stand-in for the hand-signature SDK's signature types.
 */
package cn.org.bjca.anysign.android.api.core.domain;

public enum SignatureType {
    SIGN_TYPE_SIGN
}
