/*
 * Checks that launching MainActivity registers both plugins on the Capacitor bridge, that the
 * local server's root page calls MiseAJourContenu.pret(), and that calling pret from the page
 * succeeds with actif true. The two static helpers build a plain GET request for the local server
 * and read a response body as UTF-8; MiseAJourContenuTest reuses them.
 */
package com.valronix.eminibible;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demarreLePontSertLaPageEtRepondAPret() throws Exception {
        PageWeb page = new PageWeb();
        Bridge pont = page.activite.getBridge();
        assertNotNull(pont.getPlugin("LecteurAudio"));
        assertNotNull(pont.getPlugin("MiseAJourContenu"));

        // Asks the bridge's local server directly for the root page, as the WebView would.
        WebResourceResponse reponse = pont.getLocalServer().shouldInterceptRequest(requete("https://localhost/"));
        String html = lire(reponse.getData());
        assertTrue(html, html.contains("Capacitor.Plugins.MiseAJourContenu.pret()"));

        String js = page.appeler("MiseAJourContenu", "pret", "{}");
        assertTrue(js, js.contains("\"success\":true") && js.contains("\"actif\":true"));
        // Waits for the background check started by pret, so it does not outlive the test.
        page.finVerification();
    }

    /**
     * A main-frame GET with no headers, no redirect and no user gesture.
     */
    static WebResourceRequest requete(final String adresse) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(adresse); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String lire(InputStream in) throws Exception {
        // Reads the whole stream and decodes it as UTF-8.
        return new String(in.readAllBytes(), "UTF-8");
    }
}
