/*
 * Stand-in for the hand-signature SDK's signer: name, id number and id type.
 */
package cn.org.bjca.anysign.android.api.core;

public class Signer {
    final String name;
    final String id;
    final SignerCardType cardType;

    public Signer(String name, String id, SignerCardType cardType) {
        this.name = name;
        this.id = id;
        this.cardType = cardType;
    }

    public enum SignerCardType {
        TYPE_IDENTITY_CARD,
        TYPE_OTHER_CARD
    }
}
