/*
 * Stand-in for the certificate-signing SDK's cryptography, done by BouncyCastle: SM2 key pairs,
 * X.509 certificates issued by the server's authority, and SM3withSM2 signatures.
 */
package cn.org.bjca.signet.coss.api;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

final class CossCrypto {
    private static final Provider BC = new BouncyCastleProvider();
    private static final String CURVE = "sm2p256v1";
    private static final String SIGNATURE = "SM3withSM2";
    private static final long VALIDITY_MS = 365L * 24 * 60 * 60 * 1000;

    private CossCrypto() {
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec(CURVE));
        return generator.generateKeyPair();
    }

    /**
     * A DER certificate for the key, subject CN the user's name, signed by the authority.
     */
    static byte[] issue(KeyPair authority, String name, PublicKey key) throws Exception {
        X500Name issuer = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "签名服务 CA").build();
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, name).build();
        Date notBefore = new Date();
        return new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()), notBefore,
                new Date(notBefore.getTime() + VALIDITY_MS), subject, key)
                .build(new JcaContentSignerBuilder(SIGNATURE).setProvider(BC).build(authority.getPrivate()))
                .getEncoded();
    }

    static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE, BC);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }
}
