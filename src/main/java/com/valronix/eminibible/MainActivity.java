package com.valronix.eminibible;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;

// Hôte WebView Capacitor.
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Les greffons sont enregistrés AVANT la création du pont (super.onCreate).
        registerPlugin(LecteurAudio.class);
        registerPlugin(MiseAJourContenu.class);

        // Contenu téléchargé et validé, s'il y en a un ; sinon l'adresse d'origine subsiste.
        ServerPath servi = MiseAJourContenu.demarrage(this);
        if (servi != null) bridgeBuilder.setServerPath(servi);

        super.onCreate(savedInstanceState);

        // Runs only after the bridge exists.
        MiseAJourContenu.surveiller(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MiseAJourContenu.premierPlan(true);
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, mirroring the order in onResume.
        MiseAJourContenu.premierPlan(false);
        super.onPause();
    }
}
