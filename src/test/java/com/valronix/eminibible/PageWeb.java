package com.valronix.eminibible;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

// Aide de test : MainActivity lancée comme par le système, et la page web qui appelle les
// greffons par l'interface JavaScript du pont (androidBridge), comme Capacitor.Plugins.<Nom>.
final class PageWeb {
    final ActivityController<MainActivity> controleur;
    final MainActivity activite;
    final WebView vue;
    private int rappel = 0;

    PageWeb() {
        // Une vérification laissée par un test précédent finit avant celui-ci, hors de son journal.
        finVerification();
        ShadowLog.clear();
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webview);
        controleur = Robolectric.buildActivity(MainActivity.class).setup();
        activite = controleur.get();
        vue = activite.getBridge().getWebView();
    }

    /** Attend la fin de la vérification de fond de MiseAJourContenu, s'il y en a une. */
    static void finVerification() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("EminiContenu")) {
                try { t.join(30_000); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
    }

    /** Poste l'appel et rend la réponse du pont (window.Capacitor.fromNative(...)). */
    String appeler(String greffon, String methode, String options) {
        String id = String.valueOf(++rappel);
        poster("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + greffon
                + "\",\"methodName\":\"" + methode + "\",\"options\":" + options + "}");
        return attendre("\"callbackId\":\"" + id + "\"");
    }

    void poster(String message) {
        ((MessageHandler) shadowOf(vue).getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /** Fait tourner la boucle principale jusqu'à ce que le dernier script évalué contienne le texte. */
    String attendre(String texte) {
        long fin = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(vue).getLastEvaluatedJavascript();
            if (js != null && js.contains(texte)) return js;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("pas de reponse " + texte + " ; dernier script : "
                + shadowOf(vue).getLastEvaluatedJavascript());
    }
}
