/*
 * Tests the LecteurAudio plugin and ServiceEcoute under Robolectric. The page posts bridge
 * messages, and montrer and cacher queue service starts. livrer pops each queued intent, builds
 * the service on first use, then sends the intent as a new start command. The session's system
 * binder is swapped for a proxy that captures setMetadata. Notification buttons are delivered
 * through the receiver declared in the manifest, and media-session callbacks are invoked by
 * reflection. Either way the page waits for the matching "action" event on the listener registered
 * before each test.
 */
package com.valronix.eminibible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * Native graphics mode makes bitmaps really decode, so the centre-pixel checks see actual colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LecteurAudioTest {

    /** Pochette de 4×4 pixels rouges, en PNG base64. */
    static final String ROUGE = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAYAAACp8Z5+AAAAEklEQVR42mP4z8DwHxkzkC4AADxAH+Ea86VIAAAAAElFTkSuQmCC";

    private PageWeb page;
    /**
     * Null until the first livrer, which creates the service. Tests reset it to null to get a
     * fresh service after the old one stopped itself.
     */
    private ServiceController<ServiceEcoute> service;
    /**
     * Filled by the binder proxy each time the session pushes metadata.
     */
    private MediaMetadata metadonnees;
    /**
     * Increasing start id passed to each startCommand.
     */
    private int commande = 0;

    @Before
    public void ouvrir() {
        page = new PageWeb();
        // Registers the listener for "action" events under callbackId "ecoute". Button and session
        // commands then reach the page as scripts that contain "action":"<name>".
        page.poster("{\"type\":\"message\",\"callbackId\":\"ecoute\",\"pluginId\":\"LecteurAudio\","
                + "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"action\"}}");
    }

    @Test
    public void montrerPosteLaNotificationEtLaSession() throws Exception {
        // montrer only queues the service start and answers the page. The notification is built
        // once livrer runs the service.
        assertTrue(page.appeler("LecteurAudio", "montrer", "{\"titre\":\"Jean 3\",\"sousTitre\":\"Chapitre 3\","
                + "\"image\":\"" + ROUGE + "\",\"enLecture\":true}").contains("\"success\":true"));
        ServiceEcoute s = livrer(ServiceEcoute.ACTION_MAJ);
        // The service must post under id 4317 on channel emini_ecoute, with the ic_ecoute small
        // icon.
        assertEquals(4317, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("emini_ecoute", n.getChannelId());
        assertEquals(R.drawable.ic_ecoute, n.getSmallIcon().getResId());
        assertEquals("Jean 3", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chapitre 3", n.extras.getString(Notification.EXTRA_TEXT));
        // A red centre pixel proves that the base64 image became the notification's large icon.
        assertEquals(Color.RED, pixel(n));
        // While playing, the middle button is Pause.
        assertActions(n, "Precedent", "Pause", "Suivant");
        assertEquals(PlaybackState.STATE_PLAYING, etat(s).getState());
        assertEquals("Jean 3", metadonnees.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Chapitre 3", metadonnees.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("EMINI Bible", metadonnees.getString(MediaMetadata.METADATA_KEY_ALBUM));
        // Taper la notification ramène MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Partial update: only enLecture changes, and the title from the earlier call is kept.
        // Pausing leaves the foreground state but keeps the notification posted.
        page.appeler("LecteurAudio", "montrer", "{\"enLecture\":false}");
        livrer(ServiceEcoute.ACTION_MAJ);
        n = shadowOf(s).getLastForegroundNotification();
        assertActions(n, "Precedent", "Lecture", "Suivant");
        assertEquals("Jean 3", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(s).isForegroundStopped());
        assertFalse(shadowOf(s).getNotificationShouldRemoved());
        assertEquals(PlaybackState.STATE_PAUSED, etat(s).getState());
    }

    @Test
    public void cacherArreteLeServiceEtRetireLaNotification() throws Exception {
        page.appeler("LecteurAudio", "montrer", "{\"titre\":\"Jean 3\"}");
        ServiceEcoute s = livrer(ServiceEcoute.ACTION_MAJ);
        MediaSession session = session(s);
        // cacher queues ACTION_STOP. Once delivered, the service stops itself, removes the
        // notification, clears its session field and leaves the old session inactive.
        assertTrue(page.appeler("LecteurAudio", "cacher", "{}").contains("\"success\":true"));
        livrer(ServiceEcoute.ACTION_STOP);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(s).getNotificationShouldRemoved());
        assertNull(session(s));
        assertFalse(session.isActive());

        // Retirée des tâches récentes, l'app arrête aussi l'écoute.
        service = null;
        page.appeler("LecteurAudio", "montrer", "{\"titre\":\"Jean 4\"}");
        s = livrer(ServiceEcoute.ACTION_MAJ);
        // Removing the task has the same effect as cacher.
        s.onTaskRemoved(null);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(session(s));
    }

    @Test
    public void lesCommandesReviennentALaPage() throws Exception {
        page.appeler("LecteurAudio", "montrer", "{\"titre\":\"Jean 3\"}");
        ServiceEcoute s = livrer(ServiceEcoute.ACTION_MAJ);
        Notification n = shadowOf(s).getLastForegroundNotification();
        String[] attendues = {"precedent", "pause", "suivant"};
        // Buttons are checked by position: 0, 1 and 2 send precedent, pause and suivant, and
        // dismissing the notification sends stop.
        for (int k = 0; k < 3; k++) {
            diffuser(n.actions[k].actionIntent);
            page.attendre("\"action\":\"" + attendues[k] + "\"");
        }
        diffuser(n.deleteIntent);
        page.attendre("\"action\":\"stop\"");

        // mCbStub is the session's internal callback binder. Calling its methods with caller
        // "android" and pid/uid 1000 imitates commands from system media controls.
        Object relais = champ(MediaSession.class, "mCbStub", session(s));
        for (String[] touche : new String[][] {{"onPlay", "play"}, {"onPause", "pause"}, {"onStop", "stop"},
                {"onNext", "suivant"}, {"onPrevious", "precedent"}}) {
            relais.getClass().getMethod(touche[0], String.class, int.class, int.class)
                    .invoke(relais, "android", 1000, 1000);
            page.attendre("\"action\":\"" + touche[1] + "\"");
        }
    }

    @Test
    public void pochetteAbsenteOuIllisibleEtRepriseApresPause() throws Exception {
        page.appeler("LecteurAudio", "montrer", "{\"titre\":\"Jean 3\"}");
        ServiceEcoute s = livrer(ServiceEcoute.ACTION_MAJ);
        int icone = pixel(shadowOf(s).getLastForegroundNotification());
        // Without an image, the large icon's centre pixel is the fixed colour 0xffc9a84c.
        assertEquals(0xffc9a84c, icone);

        // Image data that cannot be decoded as a bitmap keeps the previous icon rather than
        // failing.
        page.appeler("LecteurAudio", "montrer", "{\"image\":\"" + "bm9uIHVuZSBpbWFnZQ==" + "\"}");
        livrer(ServiceEcoute.ACTION_MAJ);
        assertEquals(icone, pixel(shadowOf(s).getLastForegroundNotification()));

        page.appeler("LecteurAudio", "montrer", "{\"enLecture\":false}");
        livrer(ServiceEcoute.ACTION_MAJ);
        // Pausing leaves the foreground state, and resuming returns to it with Pause as the middle
        // button again.
        assertTrue(shadowOf(s).isForegroundStopped());
        page.appeler("LecteurAudio", "montrer", "{\"enLecture\":true}");
        livrer(ServiceEcoute.ACTION_MAJ);
        assertFalse(shadowOf(s).isForegroundStopped());
        assertActions(shadowOf(s).getLastForegroundNotification(), "Precedent", "Pause", "Suivant");
        assertEquals(PlaybackState.STATE_PLAYING, etat(s).getState());
    }

    @Test
    @Config(shadows = LecteurAudioTest.OmbreRefus.class)
    public void unRefusDuSystemeRejetteMontrer() {
        String js = page.appeler("LecteurAudio", "montrer", "{\"titre\":\"Jean 3\"}");
        // The system exception's message is passed back in the failed call as "service-refuse:
        // arriere-plan".
        assertTrue(js, js.contains("\"success\":false") && js.contains("service-refuse: arriere-plan"));
    }

    /** Le système qui refuse de lancer un service au premier plan. */
    @Implements(className = "android.app.ContextImpl")
    public static class OmbreRefus extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            // Any foreground-service start in the test throws, as the system does when the app is
            // in the background.
            throw new IllegalStateException("arriere-plan");
        }
    }

    // --- la part de l'hôte -------------------------------------------------------

    /** Crée le service avec l'intent que le greffon a lancé, ou lui passe la commande. */
    private ServiceEcoute livrer(String action) throws Exception {
        // Pops the oldest queued service start. The assertion fails if the plugin queued a
        // different action, or nothing at all.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(action, i.getAction());
        if (service == null) {
            service = Robolectric.buildService(ServiceEcoute.class, i).create();
            // Le service de sessions du système, qui reçoit les métadonnées de la session.
            Field lien = MediaSession.class.getDeclaredField("mBinder");
            lien.setAccessible(true);
            // Session calls to the system go to this proxy. It keeps setMetadata's argument,
            // returns FALSE for boolean methods and null otherwise.
            lien.set(session(service.get()), Proxy.newProxyInstance(ISession.class.getClassLoader(),
                    new Class<?>[] {ISession.class}, (proxy, methode, args) -> {
                        if (methode.getName().equals("setMetadata")) metadonnees = (MediaMetadata) args[0];
                        return methode.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }));
        }
        // The same controller is reused, so each delivery runs onStartCommand on the same service
        // instance.
        return service.withIntent(i).startCommand(0, ++commande).get();
    }

    /** Remet la diffusion au récepteur que déclare le manifeste. */
    private static void diffuser(PendingIntent pi) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(pi).getSavedIntent();
        // Takes the first receiver that the package manager resolves for the saved intent, builds
        // it by class name and calls onReceive directly, without a broadcast queue.
        ResolveInfo ri = ctx.getPackageManager().queryBroadcastReceivers(intent, 0).get(0);
        ((android.content.BroadcastReceiver) Class.forName(ri.activityInfo.name).getDeclaredConstructor()
                .newInstance()).onReceive(ctx, intent);
    }

    private static void assertActions(Notification n, String... titres) {
        // Both the number of actions and their titles, in order, must match.
        assertEquals(titres.length, n.actions.length);
        for (int k = 0; k < titres.length; k++) assertEquals(titres[k], n.actions[k].title.toString());
    }

    private static int pixel(Notification n) {
        android.graphics.Bitmap b = n.getLargeIcon().getBitmap();
        // Reads the centre pixel of the large icon, so edge effects from scaling do not matter.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static MediaSession session(ServiceEcoute s) throws Exception {
        return (MediaSession) champ(ServiceEcoute.class, "session", s);
    }

    private static PlaybackState etat(ServiceEcoute s) throws Exception {
        // Reads the playback state straight from the session's private field.
        return (PlaybackState) champ(MediaSession.class, "mPlaybackState", session(s));
    }

    private static Object champ(Class<?> classe, String nom, Object objet) throws Exception {
        Field f = classe.getDeclaredField(nom);
        f.setAccessible(true);
        return f.get(objet);
    }
}
