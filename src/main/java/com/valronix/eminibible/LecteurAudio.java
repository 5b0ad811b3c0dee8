package com.valronix.eminibible;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Façade JavaScript du service de lecture (ServiceEcoute).
@CapacitorPlugin(name = "LecteurAudio")
public class LecteurAudio extends Plugin {

    private static final String T = "EMINIlecteur";

    // Les appuis signalés par le service sont relayés au JavaScript en événements "action".
    @Override
    public void load() {
        Log.i(T, "greffon : load() -- le pont a bien instancie LecteurAudio");
        // Installed when the bridge loads the plugin. Each tap the service reports is forwarded to
        // JavaScript as an "action" event.
        ServiceEcoute.poserEcoutant(new ServiceEcoute.Ecoutant() {
            @Override public void surAction(String act) {
                JSObject o = new JSObject();
                o.put("action", act);
                Log.i(T, "greffon : appui " + act + " -> JavaScript");
                notifyListeners("action", o);
            }
        });
    }

    @PluginMethod
    public void montrer(PluginCall call) {
        Intent i = new Intent(getContext(), ServiceEcoute.class);
        i.setAction("com.valronix.eminibible.ECOUTE_MAJ");
        // Absent : pas d'extra, le service garde la valeur précédente.
        i.putExtra("titre", call.getString("titre"));
        i.putExtra("sousTitre", call.getString("sousTitre"));
        i.putExtra("image", call.getString("image", ""));
        // "enLecture" : optionnel, vaut true si absent.
        i.putExtra("enLecture", Boolean.TRUE.equals(call.getBoolean("enLecture", true)));
        // Only the image length is logged, never its content.
        String img = call.getString("image", "");
        Log.i(T, "greffon : montrer(" + call.getString("titre", "?") + ") pochette="
                + (img == null || img.length() == 0 ? "aucune" : (img.length() + " car.")));
        // Un refus du système de lancer le service est intercepté et renvoyé au JavaScript.
        try {
            // From API 26 the app must use startForegroundService to start this service;
            // startService covers older versions.
            if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(i);
            else getContext().startService(i);
            Log.i(T, "greffon : startForegroundService LANCE");
            call.resolve();
        } catch (Throwable t) {
            Log.e(T, "greffon : startForegroundService REFUSE", t);
            call.reject("service-refuse: " + t.getMessage());
        }
    }

    @PluginMethod
    public void cacher(PluginCall call) {
        Intent i = new Intent(getContext(), ServiceEcoute.class);
        i.setAction("com.valronix.eminibible.ECOUTE_STOP");
        // Errors are ignored; the call always resolves.
        try { getContext().startService(i); } catch (Throwable ignore) {}
        call.resolve();
    }
}
