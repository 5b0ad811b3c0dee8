/*
 * Test helper that generates P-256 key pairs, encodes their public keys in base64, signs bytes
 * with SHA256withECDSA, hashes to hex and builds manifest text in one fixed layout.
 */
package com.valronix.eminibible;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

// Aide de test : des clefs P-256 à soi et des manifestes signés par elles.
final class Manifestes {
    private Manifestes() {}

    static KeyPair paire() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    static String publique(KeyPair p) {
        // The encoded form of the public key (X.509 SubjectPublicKeyInfo), in base64.
        return Base64.getEncoder().encodeToString(p.getPublic().getEncoded());
    }

    static String signer(byte[] octets, KeyPair p) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(p.getPrivate());
        s.update(octets);
        // Base64 of the DER-encoded ECDSA signature that Java produces.
        return Base64.getEncoder().encodeToString(s.sign());
    }

    static String sha256(byte[] octets) throws Exception {
        return VerificationContenu.hex(MessageDigest.getInstance("SHA-256").digest(octets));
    }

    static byte[] manifeste(long version, long coqueMin, String... lignes) {
        // The fixed field order, the "\n" between lines and the "\n]}\n" ending matter:
        // VerificationContenuTest edits this exact text with string replacements.
        return ("{\"format\":\"emini-contenu-1\",\"version\":" + version + ",\"coqueMin\":" + coqueMin
                + ",\"canal\":\"apk\",\"fichiers\":[\n" + String.join(",\n", lignes) + "\n]}\n").getBytes();
    }

    static String ligne(String chemin, long taille, String sha256, String source) {
        return "{\"chemin\":\"" + chemin + "\",\"taille\":" + taille + ",\"sha256\":\"" + sha256
                + "\",\"source\":\"" + source + "\"}";
    }
}
