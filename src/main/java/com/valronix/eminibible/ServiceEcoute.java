/*
 * Runs the foreground service for listening to the Bible: each start intent updates the title,
 * subtitle, base64 artwork and playing flag, then refreshes the MediaSession and reposts one media
 * notification. Notification buttons are PendingIntents broadcast to RecepteurEcoute, while
 * MediaSession callbacks and transmettre both go through prevenir to the single static Ecoutant,
 * so every user action leaves as a plain word ("play", "pause", "stop", "suivant", "precedent").
 * While paused, the service leaves the foreground but keeps the notification, which can then be
 * swiped away and fires "stop". ACTION_STOP or removing the task releases the session and stops
 * the service.
 */
package com.valronix.eminibible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Écoute (audio de la Bible) : notification en premier plan + commandes système.
 *
 * Le texte (titre, sous-titre, image) et l'état de lecture arrivent par
 * l'intent ; une action utilisateur (bouton de notification, touche de la
 * MediaSession) repart comme texte vers l'{@link Ecoutant} installé.
 */
public class ServiceEcoute extends Service {

    private static final String T = "EMINIlecteur";
    private static final String CANAL = "emini_ecoute";
    /**
     * Every startForeground call uses this same id, so each update replaces the shown notification
     * instead of adding a new one.
     */
    private static final int ID_NOTIF = 4317;
    /** Intent « tout arrêter ». */
    public static final String ACTION_STOP = "com.valronix.eminibible.ECOUTE_STOP";
    /** Intent de mise à jour (texte / état). */
    public static final String ACTION_MAJ = "com.valronix.eminibible.ECOUTE_MAJ";

    // --- Pont d'action -------------------------------------------------
    // Une action part comme TEXTE ; son sens est décidé par l'écoutant.
    public interface Ecoutant {
        void surAction(String action);
    }
    /**
     * Static, so it outlives any service instance; while it is null, every action is silently
     * dropped.
     */
    private static Ecoutant ecoutant = null;
    public static void poserEcoutant(Ecoutant e) { ecoutant = e; }
    /** Point d'entrée des actions venues de l'extérieur du service. */
    public static void transmettre(String action) { prevenir(action); }
    /**
     * The field is read once into a local so that a concurrent poserEcoutant(null) cannot slip in
     * between the check and the call; any exception thrown by the listener is swallowed, so it
     * never escapes into a MediaSession callback or into the caller of transmettre.
     */
    private static void prevenir(String action) {
        Ecoutant e = ecoutant;
        if (e != null) {
            try { e.surAction(action); } catch (Throwable ignore) {}
        }
    }

    // État courant (mis à jour par chaque intent), sert à reconstruire la
    // notification.
    private String titre = "EMINI Bible";
    private String sousTitre = "";
    private boolean enLecture = false;
    /** Image de la pochette en base64 (vide = aucune). */
    private String imageB64 = "";
    /**
     * The base64 string that produced pochetteBitmap; pochette() compares it with imageB64 to skip
     * decoding when the same image arrives again.
     */
    private String pochetteSource = "";
    private Bitmap pochetteBitmap = null;

    private MediaSession session;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(T, "service : onCreate");
        creerCanal();
        // The session is created once per service instance, and each of its transport callbacks
        // maps to one action word.
        session = new MediaSession(this, "EMINI");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { prevenir("play"); }
            @Override public void onPause() { prevenir("pause"); }
            @Override public void onStop() { prevenir("stop"); }
            @Override public void onSkipToNext() { prevenir("suivant"); }
            @Override public void onSkipToPrevious() { prevenir("precedent"); }
        });
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the extras update and simply reposts the notification from the
        // current state.
        String action = intent != null ? intent.getAction() : null;
        Log.i(T, "service : onStartCommand action=" + action);

        // Stop is handled before the extras are read, so a stop intent never reposts the
        // notification.
        if (ACTION_STOP.equals(action)) {
            arreter();
            return START_NOT_STICKY;
        }

        // Met à jour l'état courant puis (re)poste la notification.
        if (intent != null) {
            String t = intent.getStringExtra("titre");
            String s = intent.getStringExtra("sousTitre");
            String im = intent.getStringExtra("image");
            if (t != null) titre = t;
            if (s != null) sousTitre = s;
            // An empty image keeps the previous artwork, so the intents have no way to clear it.
            if (im != null && im.length() > 0) imageB64 = im; // vide = garder la précédente
            // If the extra is absent, the current value is used as the default and the state is
            // left unchanged.
            enLecture = intent.getBooleanExtra("enLecture", enLecture);
        }

        try {
            majSession();
            Notification notif = construireNotification();
            // From API 29 the foreground service type must be passed, here media playback.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID_NOTIF, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(ID_NOTIF, notif);
            }
            Log.i(T, "service : startForeground ACCEPTE (notification " + ID_NOTIF + ")");
            // En pause : le service quitte le premier plan mais garde la
            // notification, qui devient balayable.
            if (!enLecture) {
                // DETACH leaves the foreground but keeps the notification; with setOngoing(false)
                // it becomes swipeable. The next intent calls startForeground again, so resuming
                // playback returns the service to the foreground.
                stopForeground(STOP_FOREGROUND_DETACH);
                Log.i(T, "service : en pause -> DETACHE du premier plan (notification balayable)");
            }
        } catch (Throwable t) {
            Log.e(T, "service : notification ou startForeground REFUSE", t);
            // If building the notification or entering the foreground fails, the service stops
            // instead of staying started without a notification.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** Arrête tout proprement : session, premier plan, service. */
    private void arreter() {
        try {
            // The session is set to null so onDestroy does not release it a second time, and
            // majSession and construireNotification skip it.
            if (session != null) { session.setActive(false); session.release(); session = null; }
        } catch (Throwable ignore) {}
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignore) {}
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Application retirée des récentes : on arrête l'écoute.
        Log.i(T, "service : application retiree des recentes -> arret");
        arreter();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        try {
            if (session != null) { session.setActive(false); session.release(); session = null; }
        } catch (Throwable ignore) {}
        super.onDestroy();
    }

    // --- internes -------------------------------------------------------

    private void creerCanal() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so changing the name or importance here has no
        // effect on a channel that was already created.
        if (nm == null || nm.getNotificationChannel(CANAL) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CANAL, "Ecoute de la Bible", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Commandes de lecture pendant l'ecoute");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private void majSession() {
        if (session == null) return;
        // The position is reported as unknown at speed 1.0. The set of actions is the same in both
        // states, so the system controls always offer all five.
        int etat = enLecture ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(etat, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build());
        session.setMetadata(new android.media.MediaMetadata.Builder()
                .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, titre)
                .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, sousTitre)
                .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, "EMINI Bible")
                .build());
    }

    /** Pochette (décodée une fois, cachée). null = aucune/illisible. */
    private Bitmap pochette() {
        // On a decode failure, null is returned but the cache is kept and pochetteSource is not
        // updated, so the next call tries to decode again.
        if (imageB64 == null || imageB64.length() == 0) return null;
        if (imageB64.equals(pochetteSource) && pochetteBitmap != null) return pochetteBitmap;
        try {
            byte[] b = android.util.Base64.decode(imageB64, android.util.Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
            if (bmp != null) {
                pochetteBitmap = bmp;
                pochetteSource = imageB64;
                Log.i(T, "service : pochette decodee " + bmp.getWidth() + "x" + bmp.getHeight());
            } else {
                Log.e(T, "service : pochette illisible (decodeByteArray a rendu null)");
            }
            return bmp;
        } catch (Throwable t) {
            Log.e(T, "service : pochette illisible", t);
            return null;
        }
    }

    /** PendingIntent d'une action, diffusée à RecepteurEcoute. */
    private PendingIntent intentAction(String action) {
        Intent i = new Intent(this, RecepteurEcoute.class).setAction(action);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent;
        // FLAG_IMMUTABLE sets the mutability that recent Android versions require to be declared.
        return PendingIntent.getBroadcast(this, action.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification construireNotification() {
        // Taper la notification ramène à l'app
        Intent ouvrir = new Intent(this, MainActivity.class);
        // SINGLE_TOP and CLEAR_TOP bring back the existing MainActivity instead of stacking a new
        // one.
        ouvrir.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contenu = PendingIntent.getActivity(this, 0, ouvrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CANAL)
                : new Notification.Builder(this);

        // The notification is ongoing only while playing; swiping it away when paused sends the
        // "stop" action through the delete intent.
        b.setContentTitle(titre)
         .setContentText(sousTitre)
         .setSmallIcon(R.drawable.ic_ecoute)
         .setColor(0xFFC9A84C)  // or #c9a84c : teinte d'accent de la notification
         .setContentIntent(contenu)
         .setOngoing(enLecture)            // balayable en pause
         .setDeleteIntent(intentAction("stop"))
         .setShowWhen(false)
         .setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= 26)
            b.setColorized(true);

        // Grande icône : la pochette, sinon l'icône de l'app.
        try {
            Bitmap pc = pochette();
            if (pc != null) {
                b.setLargeIcon(pc);
            } else {
                // Falls back to the launcher icon; the surrounding try means that if this fails,
                // the notification is still built, just without a large icon.
                b.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            }
        } catch (Throwable ignore) {}

        // Actions de lecture, diffusées à RecepteurEcoute.
        b.addAction(new Notification.Action.Builder(
                icone(android.R.drawable.ic_media_previous), "Precedent",
                intentAction("precedent")).build());
        // The middle button toggles: Pause while playing and Play while paused, so compact indices
        // 0, 1 and 2 always mean previous, toggle and next.
        if (enLecture) {
            b.addAction(new Notification.Action.Builder(
                    icone(android.R.drawable.ic_media_pause), "Pause",
                    intentAction("pause")).build());
        } else {
            b.addAction(new Notification.Action.Builder(
                    icone(android.R.drawable.ic_media_play), "Lecture",
                    intentAction("play")).build());
        }
        b.addAction(new Notification.Action.Builder(
                icone(android.R.drawable.ic_media_next), "Suivant",
                intentAction("suivant")).build());

        if (session != null) {
            // MediaStyle tied to the session token links the notification to the system media
            // controls; once the session has been released, a plain notification is built instead.
            b.setStyle(new Notification.MediaStyle()
                    .setMediaSession(session.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2));
        }
        return b.build();
    }

    /** Icône de bouton : drawable système du paquet "android". */
    private static Icon icone(int res) {
        // Button icons are taken from the system "android" package, not from the app's resources.
        return Icon.createWithResource("android", res);
    }

}
