/*
 * Runs MiseAJourContenu inside the launched activity. One test puts a signed manifest on the
 * served depot and checks that pret starts a single background check, whose result is logged under
 * EMINIcontenu and whose time is saved in derniereVerif. The other installs versions into a cycle,
 * injects that cycle into the plugin's static field and calls surveiller. It then moves the app
 * between foreground and background and advances the main looper, to see which folder the bridge
 * serves afterwards.
 */
package com.valronix.eminibible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.getcapacitor.Bridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import depot.DepotContenu;

@RunWith(RobolectricTestRunner.class)
public class MiseAJourContenuTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pretLanceLaVerificationDeFondUneFoisPar20h() throws Exception {
        File depot = tmp.newFolder("depot");
        File dossier = new File(depot, "contenu-apk");
        dossier.mkdirs();
        byte[] manifeste = Manifestes.manifeste(200, 1, CycleContenuTest.index());
        Files.write(new File(dossier, "manifeste.json").toPath(), manifeste);
        // The manifest is signed with a new key that the app does not trust, so the check must log
        // refus:signature.
        Files.write(new File(dossier, "manifeste.sig").toPath(), Manifestes.signer(manifeste, Manifestes.paire()).getBytes());
        PageWeb page = new PageWeb();
        // Served only after the activity is up; pret happens later, so the depot is ready when the
        // check runs.
        DepotContenu.servir(depot);
        assertTrue(page.appeler("MiseAJourContenu", "pret", "{}").contains("\"actif\":true"));
        page.finVerification();
        assertEquals(1, verifications("verification : refus:signature"));
        // Only stays "0" if the check never recorded its time.
        assertNotEquals("0", page.activite.getSharedPreferences("EminiContenu", Context.MODE_PRIVATE)
                .getString("derniereVerif", "0"));

        page.appeler("MiseAJourContenu", "pret", "{}");
        page.finVerification();
        // A second pret right after the first finds the check not yet due, so the log still holds
        // exactly one check line.
        assertEquals(1, verifications("verification"));
    }

    @Test
    public void unEssaiSansPretAuPremierPlanRevientAuContenuQuiAMarche() throws Exception {
        File depot = tmp.newFolder("depot");
        DepotContenu.servir(depot);
        PageWeb page = new PageWeb();
        Bridge pont = page.activite.getBridge();

        // 200 is confirmed and 201 is on trial. Thirty seconds in the background leave the trial
        // in place; after five seconds in the foreground without pret, the bridge is back on 200
        // and serves its app.js.
        CycleContenu c = essai(page, "avec-actuelle", depot, 200, 201);
        MiseAJourContenu.premierPlan(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(c.www(201).getAbsolutePath(), pont.getServerBasePath());
        MiseAJourContenu.premierPlan(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(c.www(200).getAbsolutePath(), pont.getServerBasePath());
        assertEquals("v = 200;", MainActivityTest.lire(pont.getLocalServer()
                .shouldInterceptRequest(MainActivityTest.requete("https://localhost/app.js")).getData()));

        // With no confirmed version to return to, a failed trial falls back to the embedded
        // "public" folder.
        essai(page, "sans-actuelle", depot, 202);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("public", pont.getServerBasePath());
    }

    /** Installe les versions ; la dernière est servie à l'essai et surveillée, comme au démarrage. */
    private static CycleContenu essai(PageWeb page, String nom, File depot, long... versions) throws Exception {
        // Each call uses its own folder and a new empty state map, so the two scenarios do not
        // share versions.
        CycleContenu c = CycleContenuTest.nouveauCycle(new File(page.activite.getFilesDir(), nom),
                new HashMap<String, String>());
        c.demarrage();
        for (long v : versions) {
            assertEquals("candidate:" + v, CycleContenuTest.recevoir(c, v, 1, CycleContenuTest.principale, false,
                    CycleContenuTest.publier(depot, "app.js", "v = " + v + ";", "v = " + v + ";"),
                    CycleContenuTest.index()));
            // Points the bridge at whatever demarrage returns, as the app does at launch.
            page.activite.getBridge().setServerBasePath(c.demarrage().getAbsolutePath());
            // Every version but the last is confirmed, so only the last stays on trial.
            if (v != versions[versions.length - 1]) c.pret();
        }
        Field f = MiseAJourContenu.class.getDeclaredField("cycle");
        f.setAccessible(true);
        // Replaces the plugin's static cycle, so surveiller watches this trial and not the app's
        // own.
        f.set(null, c);
        MiseAJourContenu.surveiller(page.activite);
        return c;
    }

    private static int verifications(String texte) {
        int n = 0;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("EMINIcontenu")) if (l.msg.contains(texte)) n++;
        return n;
    }
}
