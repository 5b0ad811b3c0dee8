/*
 * Tests VerificationContenu's strict checks. reglesDuManifeste signs a valid manifest, then many
 * altered copies, and each copy must fail lire with one exact reason code; several codes carry a
 * 1-based line number. base64AdresseEtBornes checks strict base64 decoding, the mapping from
 * source to URL, the size-bounded read and copy-with-hash.
 */
package com.valronix.eminibible;

import static com.valronix.eminibible.Manifestes.ligne;
import static com.valronix.eminibible.Manifestes.manifeste;
import static com.valronix.eminibible.Manifestes.signer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;

public class VerificationContenuTest {

    /**
     * Any well-formed lowercase 64-digit hex value; no content is hashed here.
     */
    static final String SHA = "ab".repeat(32);
    static final String INDEX = ligne("index.html", 3, SHA, "app/index.html");

    @Test
    public void reglesDuManifeste() throws Exception {
        KeyPair principale = Manifestes.paire(), secours = Manifestes.paire();
        String[] cles = {Manifestes.publique(principale), Manifestes.publique(secours)};
        // Valid: lines sorted by path, with one object source whose name equals its sha256 and an
        // index.html at the root.
        byte[] bon = manifeste(200, 1, ligne("a.js", 1, SHA, "contenu-apk/f/" + SHA), INDEX);
        assertEquals(200, VerificationContenu.lire(bon, signer(bon, principale), cles).version);
        assertEquals(2, VerificationContenu.lire(bon, signer(bon, secours), cles).fichiers.size());
        refus("signature", bon, Manifestes.paire(), cles);
        // A key that is valid but not in the trusted list fails just like an unknown key.
        refus("signature", bon, secours, new String[] {cles[0]});

        String s = new String(bon);
        String[][] cas = {
            {"format", s.replace("\"canal\":\"apk\"", "\"canal\":\"web\"")},
            {"format", s.replace("\"version\":200", "\"version\":0200")},
            {"forme", s.substring(0, s.length() - 1)},
            {"forme", s.replace("\n]}", "\n]")},
            {"caractere", s.replace("a.js", "\u00e9.js")},
            {"caractere", s.replace("\n", "\r\n")},
            {"ligne:1", s.replace(SHA + "\",\"source\":\"contenu", SHA.toUpperCase() + "\",\"source\":\"contenu")},
            {"virgule:1", s.replace("},\n", "}\n")},
            {"virgule:2", new String(manifeste(200, 1, ligne("a.js", 1, SHA, "app/a.js"), INDEX + ","))},
            {"ordre:2", new String(manifeste(200, 1, INDEX, ligne("a.js", 1, SHA, "app/a.js")))},
            {"ordre:2", new String(manifeste(200, 1, INDEX, INDEX))},
            {"chemin:1", new String(manifeste(200, 1, ligne("a/../b.js", 1, SHA, "app/b.js"), INDEX))},
            {"chemin:1", new String(manifeste(200, 1, ligne("a//b.js", 1, SHA, "app/b.js"), INDEX))},
            {"source:1", new String(manifeste(200, 1, ligne("a.js", 1, SHA, "lib/a.js"), INDEX))},
            {"objet:1", new String(manifeste(200, 1, ligne("a.js", 1, SHA, "contenu-apk/f/" + "cd".repeat(32)), INDEX))},
            {"index.html", new String(manifeste(200, 1, ligne("a.js", 1, SHA, "app/a.js"), ligne("b/index.html", 1, SHA, "app/b/index.html")))},
            {"total", new String(manifeste(200, 1, ligne("a.js", 30L << 20, SHA, "app/a.js"), ligne("index.html", 30L << 20, SHA, "app/index.html")))},
            {"taille-manifeste", s + " ".repeat(1 << 20)},
        };
        // ISO-8859-1 keeps every character as a single byte, so é becomes the non-ASCII byte 0xE9
        // and is refused as caractere.
        for (String[] c : cas) refus(c[0], c[1].getBytes("ISO-8859-1"), principale, cles);

        // 2001 entries are one too many. The names f0000 to f2000 sort in increasing order, so
        // only the count can trigger the refusal.
        String[] lignes = new String[2001];
        for (int i = 0; i < lignes.length; i++) lignes[i] = ligne(String.format("f%04d", i), 1, SHA, "app/x");
        refus("fichiers", manifeste(200, 1, lignes), principale, cles);
    }

    @Test
    public void base64AdresseEtBornes() throws Exception {
        // Padding must make the length a multiple of four and may only sit at the end; the
        // URL-safe alphabet and the empty string are refused.
        assertArrayEquals("M".getBytes(), VerificationContenu.base64("TQ=="));
        assertArrayEquals("Ma".getBytes(), VerificationContenu.base64("TWE="));
        assertArrayEquals("Man".getBytes(), VerificationContenu.base64("TWFu"));
        for (String mal : new String[] {"", "TQ=", "T===", "TQ=A", "=QQQ", "TQ==TWFu", "TW-u"}) {
            assertNull(mal, VerificationContenu.base64(mal));
        }

        // The URL is BASE followed by the source; a source containing .. is refused with reason
        // source.
        assertEquals(VerificationContenu.BASE + "app/a.js",
                VerificationContenu.adresse(new VerificationContenu.Fichier("a.js", 1, SHA, "app/a.js")));
        try {
            VerificationContenu.adresse(new VerificationContenu.Fichier("a.js", 1, SHA, "app/../a.js"));
            fail();
        } catch (VerificationContenu.Refus r) {
            assertEquals("source", r.raison);
        }

        // A stream of exactly the limit is accepted; one byte more gives trop-gros.
        assertEquals(4, VerificationContenu.lireBorne(new ByteArrayInputStream(new byte[4]), 4).length);
        try {
            VerificationContenu.lireBorne(new ByteArrayInputStream(new byte[5]), 4);
            fail();
        } catch (VerificationContenu.Refus r) {
            assertEquals("trop-gros", r.raison);
        }
        byte[] abc = "abc".getBytes();
        String sha = Manifestes.sha256(abc);
        // Copying succeeds only when both the declared length and the SHA-256 match: a size that
        // is too small or too large, or a changed byte, each gives false.
        assertTrue(VerificationContenu.copierEnVerifiant(new ByteArrayInputStream(abc), new ByteArrayOutputStream(), 3, sha));
        assertFalse(VerificationContenu.copierEnVerifiant(new ByteArrayInputStream(abc), new ByteArrayOutputStream(), 2, sha));
        assertFalse(VerificationContenu.copierEnVerifiant(new ByteArrayInputStream(abc), new ByteArrayOutputStream(), 4, sha));
        assertFalse(VerificationContenu.copierEnVerifiant(new ByteArrayInputStream("abd".getBytes()), new ByteArrayOutputStream(), 3, sha));
    }

    /** Le manifeste, signé par cette clef, est refusé pour ce motif. */
    private static void refus(String motif, byte[] octets, KeyPair signataire, String[] cles) throws Exception {
        try {
            VerificationContenu.lire(octets, signer(octets, signataire), cles);
            fail(motif);
        } catch (VerificationContenu.Refus r) {
            assertEquals(motif, r.raison);
        }
    }
}
