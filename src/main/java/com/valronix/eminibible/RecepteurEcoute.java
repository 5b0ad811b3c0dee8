package com.valronix.eminibible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Reçoit les boutons de la notification d'écoute et passe l'action au service.
public class RecepteurEcoute extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceEcoute.transmettre(intent.getAction());
    }
}
