package com.valronix.eminibible;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import depot.DepotContenu;

// Lance l'app (README) : MainActivity créée, démarrée et reprise dans Robolectric, son journal à
// la console. La page y appelle pret() comme à son chargement, ce qui lance la vérification de fond
// contre le stand-in DepotContenu, qui sert le dossier -Ddepot (target/depot/www par défaut).
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void lancer() throws Exception {
        ShadowLog.stream = System.out;
        File dossier = new File(System.getProperty("depot", "target/depot/www"));
        dossier.mkdirs();
        DepotContenu.servir(dossier);
        PageWeb page = new PageWeb();
        for (String nom : new String[] {"LecteurAudio", "MiseAJourContenu"}) {
            System.out.println("pont : greffon " + nom + " " + (page.activite.getBridge().getPlugin(nom) != null));
        }
        System.out.println("page servie : " + page.vue.getUrl());
        System.out.println("pret -> " + page.appeler("MiseAJourContenu", "pret", "{}"));
        page.finVerification();
    }
}
