package com.valronix.eminibible;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Aide de test : MainActivity lancée comme par le système, et la page web qui appelle les
// greffons par l'interface JavaScript du pont (androidBridge), comme Capacitor.Plugins.<Nom>.
final class PageWeb {
    final ActivityController<MainActivity> controleur;
    final MainActivity activite;
    final WebView vue;
    private int rappel = 0;

    PageWeb() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webview);
        controleur = Robolectric.buildActivity(MainActivity.class).setup();
        activite = controleur.get();
        vue = activite.getBridge().getWebView();
    }

    /**
     * Attend que le greffon ait fini ses appels (ils passent tous par le fil du pont), puis la fin
     * de la vérification de fond que pret() a lancée, s'il y en a une.
     */
    void finVerification() throws InterruptedException {
        CountDownLatch fait = new CountDownLatch(1);
        activite.getBridge().execute(fait::countDown);
        fait.await(10, TimeUnit.SECONDS);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("EminiContenu")) t.join(30_000);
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
