/*
 * Exercises CycleContenu end to end against a depot folder that DepotContenu serves over the
 * network. Each test gets a fresh depot and a cycle rooted in a temporary folder, whose persisted
 * state lives in the map etat. The helpers sign manifests with Manifestes, publish object files
 * under contenu-apk/f/<sha>, and pass them to recevoir, which reads embedded files from
 * src/main/assets/public and remote ones through URL.openStream. The tests then drive the sequence
 * recevoir, demarrage (switch to the trial), then either pret to confirm, or echecEssai or a
 * second demarrage to fall back, and read the outcome through prendreRetour and listeNoire.
 */
package com.valronix.eminibible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import depot.DepotContenu;

public class CycleContenuTest {

    /**
     * The app's embedded public assets on disk; they serve as the embedded source in recevoir and
     * as the bytes hashed for index.html.
     */
    static final File EMBARQUES = new File("src/main/assets/public");
    /**
     * Shared by every test here and by MiseAJourContenuTest, so every cycle built through
     * nouveauCycle trusts the same two keys.
     */
    static KeyPair principale, secours;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Everything the cycle writes through its Memoire; it is a new empty map for each test.
     */
    final Map<String, String> etat = new HashMap<>();
    File depot;
    CycleContenu cycle;

    @Before
    public void preparer() throws Exception {
        depot = tmp.newFolder("depot");
        // The depot must be served before the first recevoir, since object sources are fetched
        // from it.
        DepotContenu.servir(depot);
        cycle = nouveauCycle(tmp.newFolder("contenu"), etat);
        // The cycle is started once before any manifest arrives, as the app does at launch.
        cycle.demarrage();
    }

    /** Construit comme MiseAJourContenu, sur les clefs du test. */
    static CycleContenu nouveauCycle(File racine, final Map<String, String> etat) throws Exception {
        // Generated on first use only; the principal key must come first in the array below and
        // the backup key second.
        if (principale == null) { principale = Manifestes.paire(); secours = Manifestes.paire(); }
        // ecrire merges with putAll, so keys from earlier writes survive later partial writes. The
        // final 1 is what coqueMin is checked against: coqueMin 1 is accepted, while coqueMin 2
        // gives refus:coque-trop-vieille.
        return new CycleContenu(racine, new CycleContenu.Memoire() {
            public String lire(String cle) { return etat.get(cle); }
            public void ecrire(Map<String, String> valeurs) { etat.putAll(valeurs); }
        }, new String[] {Manifestes.publique(principale), Manifestes.publique(secours)}, 1);
    }

    /** Reçoit un manifeste signé ; l'embarqué et le réseau sont ceux de l'app. */
    static String recevoir(CycleContenu cycle, long version, long coqueMin, KeyPair cle, boolean mobile,
            String... lignes) throws Exception {
        // The signature covers exactly these bytes, so any change to the manifest text after
        // signing would fail the check.
        byte[] octets = Manifestes.manifeste(version, coqueMin, lignes);
        return cycle.recevoir(octets, Manifestes.signer(octets, cle), mobile,
                nom -> new FileInputStream(new File(EMBARQUES, nom)),
                adresse -> new URL(adresse).openStream());
    }

    /** La page embarquée, que le dépôt ne sert pas. */
    static String index() throws Exception {
        // Read from disk so that the size and hash match exactly what the embedded source later
        // returns for app/index.html.
        byte[] o = Files.readAllBytes(new File(EMBARQUES, "index.html").toPath());
        return Manifestes.ligne("index.html", o.length, Manifestes.sha256(o), "app/index.html");
    }

    /** Publie un objet sur le dépôt et rend sa ligne ; {@code servi} remplace ses octets. */
    static String publier(File depot, String chemin, String contenu, String servi) throws Exception {
        // The hash and size come from contenu but the file holds servi. For example, hashing "v =
        // 200;" while serving "v = 666;" makes the download fail verification. Sizes use length(),
        // which equals the byte count only for ASCII text like this.
        String sha = Manifestes.sha256(contenu.getBytes());
        File objet = new File(depot, "contenu-apk/f/" + sha);
        objet.getParentFile().mkdirs();
        Files.write(objet.toPath(), servi.getBytes());
        return Manifestes.ligne(chemin, contenu.length(), sha, "contenu-apk/f/" + sha);
    }

    @Test
    public void candidateEssaiConfirmationEtReplis() throws Exception {
        assertEquals("candidate:200", recevoir(cycle, 200, 1, principale, false,
                publier(depot, "app.js", "v = 200;", "v = 200;"), index()));
        // After a candidate, the next demarrage serves the trial folder. pret then confirms it,
        // returns its version and ends the trial.
        assertEquals(cycle.www(200), cycle.demarrage());
        assertTrue(cycle.essaiEnCours());
        assertEquals(200, cycle.pret());
        assertFalse(cycle.essaiEnCours());

        // Un essai en échec revient à l'actuelle et passe en liste noire.
        assertEquals("candidate:201", recevoir(cycle, 201, 1, principale, false,
                publier(depot, "app.js", "v = 201;", "v = 201;"), index()));
        assertEquals(cycle.www(201), cycle.demarrage());
        // A failed trial returns the folder of the last confirmed version. The reason and the
        // version are reported once through prendreRetour, and the version is then refused as
        // blacklisted.
        assertEquals(cycle.www(200), cycle.echecEssai("epreuve-15s"));
        assertEquals("epreuve-15s:201", cycle.prendreRetour());
        assertEquals("refus:liste-noire", recevoir(cycle, 201, 1, principale, false,
                publier(depot, "app.js", "v = 201;", "v = 201;"), index()));

        // Un essai jamais confirmé par pret() est mis en liste noire au démarrage suivant.
        assertEquals("candidate:202", recevoir(cycle, 202, 1, principale, false,
                publier(depot, "app.js", "v = 202;", "v = 202;"), index()));
        assertEquals(cycle.www(202), cycle.demarrage());
        // A second launch while the trial was never confirmed falls back to 200, reports
        // sans-pret:202 and blacklists 202.
        assertEquals(cycle.www(200), cycle.demarrage());
        assertEquals("sans-pret:202", cycle.prendreRetour());
        assertTrue(cycle.listeNoire().contains(202L));
    }

    @Test
    public void refusEtAttenteDuWifi() throws Exception {
        // The served bytes do not match the published hash, so the refusal names the altered path.
        assertEquals("refus:altere:app.js", recevoir(cycle, 200, 1, principale, false,
                publier(depot, "app.js", "v = 200;", "v = 666;"), index()));

        // 4L << 20 is 4194304 bytes (4 MiB). This object is never published: on mobile data the
        // cycle answers attente-wifi with that byte count instead of downloading it.
        String gros = Manifestes.ligne("gros.bin", 4L << 20, "ab".repeat(32), "contenu-apk/f/" + "ab".repeat(32));
        assertEquals("attente-wifi:" + (4L << 20), recevoir(cycle, 200, 1, principale, true, gros, index()));
        // At the same instant, a check is not due while on mobile data but is due off it, so the
        // pending download can resume later.
        cycle.noterVerification(1000);
        assertFalse(cycle.verificationDue(1000, true));
        assertTrue(cycle.verificationDue(1000, false));

        // Signé par la clef de secours : la principale est révoquée.
        String app = publier(depot, "app.js", "v = 200;", "v = 200;");
        // Accepting a manifest signed by the backup key revokes the principal key. After that, a
        // principal signature is refused, the same version again gives a-jour, and a higher
        // coqueMin is refused.
        assertEquals("candidate:200", recevoir(cycle, 200, 1, secours, false, app, index()));
        assertTrue(cycle.principaleRevoquee());
        assertEquals("refus:signature", recevoir(cycle, 201, 1, principale, false, app, index()));
        assertEquals("a-jour", recevoir(cycle, 200, 1, secours, false, app, index()));
        assertEquals("refus:coque-trop-vieille", recevoir(cycle, 300, 2, secours, false, app, index()));
    }
}
