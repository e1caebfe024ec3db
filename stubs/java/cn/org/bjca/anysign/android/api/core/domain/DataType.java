/*
 * Stand-in for the hand-signature SDK's evidence data types.
 */
package cn.org.bjca.anysign.android.api.core.domain;

public enum DataType {
    IMAGE_PNG
}
