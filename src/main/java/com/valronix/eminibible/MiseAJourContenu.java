package com.valronix.eminibible;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.ServerPath;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * Plugin Capacitor « MiseAJourContenu »
 *
 * Sert un contenu web téléchargé (manifeste signé, vérifié par
 * {@link CycleContenu}) à la place du contenu embarqué dans l'APK, quand
 * le canal configuré est actif et qu'au moins une clé publique est présente.
 */
@CapacitorPlugin(name = "MiseAJourContenu")
public class MiseAJourContenu extends Plugin {

    private static final String T = "EMINIcontenu";
    /**
     * Delay before a trial version is judged. The failure reason is built from it: 15_000 ms gives
     * "epreuve-15s".
     */
    private static final long EPREUVE_MS = 15_000L;

    /** Canal de configuration qui active la mise à jour du contenu. */
    static final String CANAL_ACTIF = "apk";
    /** Dossier des assets embarqués dans l'APK. */
    private static final String EMBARQUE = "public";

    private static final String PREFS = "EminiContenu";

    /**
     * Static, so a second plugin instance or a repeated pret() call cannot start a second
     * background check while one runs.
     */
    private static final AtomicBoolean travailEnCours = new AtomicBoolean(false);

    /** Cycle en vigueur, partagé avec l'activité. Posé par demarrage()
     *  avant que le bridge n'existe, il doit donc survivre aux instances
     *  de ce plugin. */
    private static volatile CycleContenu cycle;

    /** App au premier plan : l'épreuve de santé n'est tranchée qu'alors. */
    private static volatile boolean auPremierPlan;

    /**
     * Application context, not the activity, so the background thread and the asset and network
     * callbacks can use it after the activity is gone. Only demarrage() sets it.
     */
    private static Context contexte;

    // -- Cycle de vie (appelé par l'activité) ---------------------------

    /** Démarre le cycle et renvoie le dossier contenu à servir, ou null
     *  pour garder l'embarqué. N'échoue jamais : toute erreur ramène au
     *  contenu de l'APK. */
    static ServerPath demarrage(Activity activite) {
        // Cleared first, so an early return or an exception leaves the cycle reported as off, not
        // a cycle from an earlier start.
        cycle = null;
        try {
            contexte = activite.getApplicationContext();

            // Repart sans le chemin serveur mémorisé par Capacitor.
            oublierCheminCapacitor(activite);

            // Downloaded versions live under files/contenu. This same folder is wiped whenever the
            // channel is off.
            File racine = new File(activite.getFilesDir(), "contenu");

            // Canal éteint ou clés absentes : contenu de l'APK, et le
            // contenu téléchargé est effacé.
            if (!actif(activite)) {
                CycleContenu.effacer(racine);
                Log.i(T, "eteint (canal " + canal(activite) + ") : contenu de l'APK");
                return null;
            }

            CycleContenu c = new CycleContenu(racine,
                    new MemoirePrefs(activite), cles(), versionCoque(activite));
            File utile = c.demarrage();
            // Published only after c.demarrage() returns without throwing. A failed start leaves
            // cycle null.
            cycle = c;
            if (utile == null) {
                Log.i(T, "contenu de l'APK");
                return null;
            }
            Log.i(T, "contenu telecharge : " + utile.getParentFile().getName()
                    + (c.essaiEnCours() ? " (A L'ESSAI)" : ""));
            // BASE_PATH makes Capacitor serve this directory on disk instead of the APK assets.
            return new ServerPath(ServerPath.PathType.BASE_PATH, utile.getAbsolutePath());
        } catch (Throwable t) {
            Log.e(T, "demarrage : repli sur le contenu de l'APK", t);
            cycle = null;
            return null;
        }
    }

    /** Épreuve de santé d'une version à l'essai : si l'essai court encore
     *  après {@link #EPREUVE_MS} avec l'app au premier plan, la version est
     *  déclarée en échec et le bridge revient au contenu qui a marché, ou
     *  à l'embarqué. */
    static void surveiller(BridgeActivity activite) {
        final CycleContenu c = cycle;
        // Nothing to watch when the cycle is off or the served version is not on trial.
        if (c == null || !c.essaiEnCours()) return;
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    // Checked again when the timer fires, because the trial may have ended during
                    // the delay.
                    if (activite.isFinishing() || !c.essaiEnCours()) return;
                    // App en arrière-plan : on attend son retour.
                    if (!auPremierPlan) {
                        // Polls every 5 s while in the background, so a trial is never failed
                        // while the app is not on screen.
                        h.postDelayed(this, 5_000L);
                        return;
                    }
                    // The fallback folder comes back from echecEssai. A null result means the
                    // embedded assets.
                    File retour = c.echecEssai("epreuve-" + (EPREUVE_MS / 1000) + "s");
                    Bridge b = activite.getBridge();
                    if (b != null) {
                        Log.w(T, "epreuve de sante ECHOUEE : retour au contenu qui a marche");
                        if (retour != null) {
                            b.setServerBasePath(retour.getAbsolutePath());
                        } else {
                            b.setServerAssetPath(EMBARQUE);
                        }
                    }
                } catch (Throwable t) {
                    Log.e(T, "epreuve de sante", t);
                }
            }
        }, EPREUVE_MS);
    }

    static void premierPlan(boolean actif) {
        auPremierPlan = actif;
    }

    // -- API exposée à JavaScript --------------------------------------

    /** Signale à la couche web l'état du contenu, puis lance la
     *  vérification de fond. {@code actif:false} = cycle éteint.
     *  {@code version} = version prête, {@code retour} = motif à montrer
     *  s'il y en a un. */
    @PluginMethod
    public void pret(PluginCall call) {
        final JSObject out = new JSObject();
        final CycleContenu c = cycle;
        // With no cycle, the call resolves with actif false and no background check starts.
        if (c == null) {
            out.put("actif", false);
            call.resolve(out);
            return;
        }
        try {
            long version = c.pret();
            String retour = c.prendreRetour();
            out.put("actif", true);
            // La version est passée en chaîne.
            out.put("version", String.valueOf(version));
            if (retour.length() > 0) out.put("retour", retour);
            call.resolve(out);
        } catch (Throwable t) {
            Log.e(T, "pret", t);
            // On failure the cycle is still reported active, without a version, and no check is
            // launched.
            out.put("actif", true);
            call.resolve(out);
            return;
        }
        // The check starts only after the call is resolved, so the web layer never waits on the
        // network.
        lancerVerification(c);
    }

    /** Vérifie le manifeste en tâche de fond (un seul travail à la fois)
     *  et transmet manifeste et signature au cycle. L'application reste
     *  utilisable même si tout échoue. */
    private static void lancerVerification(final CycleContenu c) {
        // A request made while a check is running is dropped, not queued.
        if (!travailEnCours.compareAndSet(false, true)) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    boolean facture = reseauFacture();
                    long maintenant = System.currentTimeMillis();
                    if (!c.verificationDue(maintenant, facture)) return;
                    // The time is recorded before downloading, so a failed download still counts
                    // as an attempt.
                    c.noterVerification(maintenant);

                    // Read limits passed to lireBorne: MAX_MANIFESTE bytes for the manifest and
                    // MAX_SIGNATURE for the signature.
                    byte[] manifeste = telecharger("https://www.depot-contenu.example/contenu-apk/manifeste.json",
                            VerificationContenu.MAX_MANIFESTE);
                    byte[] signature = telecharger("https://www.depot-contenu.example/contenu-apk/manifeste.sig",
                            VerificationContenu.MAX_SIGNATURE);
                    String issue = c.recevoir(manifeste, new String(signature, "US-ASCII"),
                            facture,
                            new CycleContenu.Embarque() {
                                @Override public InputStream ouvrir(String nom) throws IOException {
                                    // Embedded files are read from the same "public" asset folder
                                    // the bridge serves.
                                    return contexte.getAssets().open(EMBARQUE + "/" + nom);
                                }
                            },
                            new CycleContenu.Reseau() {
                                @Override public InputStream ouvrir(String adresse) throws IOException {
                                    // Every file the cycle fetches goes through the same host and
                                    // redirect checks as the manifest.
                                    return ouvrirHttps(adresse);
                                }
                            });
                    Log.i(T, "verification : " + issue);
                } catch (Throwable t) {
                    // Hors-ligne, TLS refusé, etc. : on réessaiera plus tard.
                    Log.w(T, "verification interrompue (" + t.getClass().getSimpleName() + ") : on reessaiera");
                } finally {
                    // Released in finally, including on the early return when no check is due, so
                    // a later pret() can start a new one.
                    travailEnCours.set(false);
                }
            }
        }, "EminiContenu").start();
    }

    /** Connexion HTTPS vers l'hôte attendu seulement, sans redirection. */
    private static InputStream ouvrirHttps(String adresse) throws IOException {
        URL u = new URL(adresse);
        // Only https on this exact host and the default port passes. Any other URL is refused
        // before a connection opens.
        if (!"https".equals(u.getProtocol())
                || !"www.depot-contenu.example".equals(u.getHost())
                || u.getPort() != -1) {
            throw new IOException("adresse refusee");
        }
        HttpsURLConnection con = (HttpsURLConnection) u.openConnection();
        // Redirects are not followed, so a 3xx answer ends in the non-200 error below instead of
        // reaching another host.
        con.setInstanceFollowRedirects(false);
        con.setUseCaches(false);
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        con.setRequestProperty("Cache-Control", "no-cache");
        int code = con.getResponseCode();
        // Any status other than 200 throws, and the connection is closed first.
        if (code != HttpsURLConnection.HTTP_OK) {
            con.disconnect();
            throw new IOException("http " + code);
        }
        return con.getInputStream();
    }

    /** Télécharge en mémoire une petite ressource (manifeste, signature). */
    private static byte[] telecharger(String adresse, int plafond) throws Exception {
        InputStream in = ouvrirHttps(adresse);
        try {
            return VerificationContenu.lireBorne(in, plafond);
        } finally {
            // Closed even when the limit is exceeded or reading fails.
            in.close();
        }
    }

    /** Réseau facturé ? Dans le doute, on répond oui. */
    private static boolean reseauFacture() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    contexte.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or an error counts as metered.
            if (cm == null) return true;
            return cm.isActiveNetworkMetered();
        } catch (Throwable t) {
            return true;
        }
    }

    static String canal(Context ctx) {
        try {
            String c = CapConfig.loadDefault(ctx)
                    .getPluginConfiguration("MiseAJourContenu").getString("canal", "");
            // Trimmed and lower-cased, so " APK " matches CANAL_ACTIF. A missing setting gives "".
            return c == null ? "" : c.trim().toLowerCase();
        } catch (Throwable t) {
            return "";
        }
    }

    /** Canal actif ET au moins une clé compilée : sans clé, rien n'est
     *  vérifiable. */
    static boolean actif(Context ctx) {
        String[] cles = cles();
        // Either of the two keys is enough. Null or empty entries count as absent.
        boolean clePresente = (cles[0] != null && cles[0].length() > 0)
                || (cles[1] != null && cles[1].length() > 0);
        return clePresente && CANAL_ACTIF.equals(canal(ctx));
    }

    /** Clés publiques EC (X.509, base64) qui vérifient la signature du
     *  manifeste. */
    static String[] cles() {
        return new String[] { ClesContenu.PRINCIPALE, ClesContenu.SECOURS };
    }

    static long versionCoque(Context ctx) throws Exception {
        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        // getLongVersionCode exists from API 28 on. Older systems use the int versionCode.
        return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
    }

    /** Retire le chemin serveur que Capacitor mémorise dans ses
     *  préférences. commit() : écriture synchrone. */
    private static void oublierCheminCapacitor(Context ctx) {
        // Runs at the start of demarrage(), so a path left by an earlier run is not reused when
        // this start serves the APK content.
        ctx.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
           .edit().remove("serverBasePath").commit();
    }

    /** Mémoire persistante (SharedPreferences), écrite par commit(). */
    private static final class MemoirePrefs implements CycleContenu.Memoire {
        private final SharedPreferences p;

        MemoirePrefs(Context ctx) {
            this.p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        public String lire(String cle) {
            return p.getString(cle, null);
        }

        public void ecrire(Map<String, String> valeurs) {
            // All values go through one editor and one commit, so they are written together.
            SharedPreferences.Editor e = p.edit();
            for (Map.Entry<String, String> v : valeurs.entrySet()) {
                e.putString(v.getKey(), v.getValue());
            }
            e.commit();
        }
    }
}
