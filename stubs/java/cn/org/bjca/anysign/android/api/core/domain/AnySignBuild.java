/*
 * Stand-in for the hand-signature SDK's build settings. The stand-in encrypts nothing and shows
 * no privacy notice, so it only keeps the values set.
 */
package cn.org.bjca.anysign.android.api.core.domain;

public class AnySignBuild {
    public static String Default_Cert_EncAlg;
    public static boolean privacyTold;
}
