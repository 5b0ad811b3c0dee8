package com.valronix.eminibible;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

// Cycle de vie des versions de contenu, sans dépendance à Android.
//
// Il décide, il ne télécharge pas : les octets du manifeste lui sont donnés. Le réseau,
// la mémoire des réglages et les actifs embarqués passent par des interfaces.
//
// Modèle : actuelle (sert au démarrage), candidate (prête, attend son premier essai),
// essai (version en cours de validation), retour (compte rendu de la session précédente).
// La promotion est en deux temps : un essai trouvé au démarrage est mis en liste noire,
// la version fautive ne reste donc pas en place.
final class CycleContenu {

    // Intervalle entre deux demandes au serveur : 20 h.
    static final long INTERVALLE_MS = 20L * 60L * 60L * 1000L;

    // Au-delà, sur données mobiles, le téléchargement attend le wifi.
    static final long SEUIL_DONNEES_MOBILES = 3L * 1024L * 1024L;

    /**
     * Upper bound on remembered blacklisted versions. The oldest entries are dropped first; see
     * mettreEnListeNoire.
     */
    private static final int LISTE_NOIRE_MAX = 20;

    /**
     * Key-value store for the state. Each call here passes only the keys it changes.
     */
    interface Memoire {
        String lire(String cle);
        void ecrire(java.util.Map<String, String> valeurs);
    }

    interface Reseau {
        java.io.InputStream ouvrir(String adresse) throws java.io.IOException;
    }

    interface Embarque {
        // Fichier embarqué dans l'APK ; null s'il n'y est pas.
        java.io.InputStream ouvrir(String chemin) throws java.io.IOException;
    }

    private final File racine;
    private final Memoire memoire;
    private final String[] cles;
    private final long versionCoque;
    /**
     * Guards every read-modify-write of memoire. Downloads in installer run without it.
     */
    private final Object verrou = new Object();

    // Version en cours d'assemblage : nettoyer() ne doit pas effacer ses dossiers.
    private volatile long enPreparation = 0;

    CycleContenu(File racine, Memoire memoire, String[] cles, long versionCoque) {
        this.racine = racine;
        this.memoire = memoire;
        this.cles = cles;
        this.versionCoque = versionCoque;
    }

    // Choisit le dossier à servir au démarrage ; null pour servir le contenu d'origine.
    //
    // Si la coque a changé depuis la dernière exécution, les versions gardées sont jetées
    // et l'état est remis à zéro.
    File demarrage() {
        synchronized (verrou) {
            // A missing "coque" value, as on first run, also counts as a change. The reset does
            // not write "revoquee", so a revocation outlives a change of shell.
            if (!String.valueOf(versionCoque).equals(memoire.lire("coque"))) {
                effacer(racine);
                java.util.Map<String, String> remise = new java.util.HashMap<String, String>();
                remise.put("coque", String.valueOf(versionCoque));
                remise.put("actuelle", "0");
                remise.put("candidate", "0");
                remise.put("essai", "0");
                remise.put("noire", "");
                remise.put("retour", "");
                remise.put("derniereVerif", "0");
                remise.put("attenteWifi", "0");
                memoire.ecrire(remise);
            }
            // Un essai trouvé au démarrage n'a jamais été confirmé par pret().
            long exclue = nombre("essai");
            // The previous session started this trial and never reached pret(). It is blacklisted
            // and deleted so the next start cannot pick it again.
            if (exclue != 0) {
                mettreEnListeNoire(exclue);
                java.util.Map<String, String> ecriture = new java.util.HashMap<String, String>();
                ecriture.put("essai", "0");
                ecriture.put("retour", "sans-pret:" + exclue);
                memoire.ecrire(ecriture);
                effacer(dossierVersion(exclue));
            }

            // Une candidate saine et hors liste noire devient l'essai.
            long candidate = nombre("candidate");
            if (candidate != 0) {
                // The candidate is served once, as the trial. Only pret() makes it actuelle;
                // otherwise the next demarrage() blacklists it.
                if (!enListeNoire(candidate) && versionSaine(candidate)) {
                    java.util.Map<String, String> ecriture = new java.util.HashMap<String, String>();
                    ecriture.put("essai", String.valueOf(candidate));
                    ecriture.put("candidate", "0");
                    memoire.ecrire(ecriture);
                    return www(candidate);
                }
                // Blacklisting also makes acceptable() refuse this version if the server offers it
                // again.
                mettreEnListeNoire(candidate);
                java.util.Map<String, String> ecriture = new java.util.HashMap<String, String>();
                ecriture.put("candidate", "0");
                ecriture.put("retour", "candidate-invalide:" + candidate);
                memoire.ecrire(ecriture);
                effacer(dossierVersion(candidate));
            }

            long actuelle = nombre("actuelle");
            if (actuelle != 0) {
                // A damaged actuelle is dropped but not blacklisted.
                if (versionSaine(actuelle)) return www(actuelle);
                // Actuelle abîmée : on l'abandonne et on retombe sur le contenu d'origine.
                java.util.Map<String, String> ecriture = new java.util.HashMap<String, String>();
                ecriture.put("actuelle", "0");
                ecriture.put("retour", "actuelle-invalide:" + actuelle);
                memoire.ecrire(ecriture);
                effacer(dossierVersion(actuelle));
            }
            return null;
        }
    }

    // Vrai tant qu'un essai attend sa confirmation.
    boolean essaiEnCours() {
        synchronized (verrou) {
            return nombre("essai") != 0;
        }
    }

    // Le javascript a confirmé le démarrage : l'essai devient l'actuelle.
    // Retourne la version actuelle.
    long pret() {
        synchronized (verrou) {
            long essai = nombre("essai");
            if (essai != 0) {
                java.util.Map<String, String> ecriture = new java.util.HashMap<String, String>();
                ecriture.put("actuelle", String.valueOf(essai));
                ecriture.put("essai", "0");
                memoire.ecrire(ecriture);
            }
            // Runs even when no trial is pending, so leftover folders are removed on every
            // confirmation.
            nettoyer();
            return nombre("actuelle");
        }
    }

    // Le chemin à servir après repli. Mettre en liste noire l'essai fautif évite qu'il soit
    // retenté.
    File echecEssai(String raison) {
        synchronized (verrou) {
            long essai = nombre("essai");
            // Returns null when no trial is pending; the caller keeps what it already serves.
            if (essai == 0) return null;
            mettreEnListeNoire(essai);
            java.util.Map<String, String> ecriture = new java.util.HashMap<String, String>();
            ecriture.put("essai", "0");
            ecriture.put("retour", raison + ":" + essai);
            memoire.ecrire(ecriture);
            long actuelle = nombre("actuelle");
            // null here means falling back to the original content.
            return (actuelle == 0 || !versionSaine(actuelle)) ? null : www(actuelle);
        }
    }

    /**
     * One-shot: returns the stored report and clears it, or "" when there is none. Reports look
     * like "<reason>:<version>".
     */
    String prendreRetour() {
        synchronized (verrou) {
            String r = memoire.lire("retour");
            if (r == null || r.length() == 0) return "";
            java.util.Map<String, String> ecriture = new java.util.HashMap<String, String>();
            ecriture.put("retour", "");
            memoire.ecrire(ecriture);
            return r;
        }
    }

    // Décide quand interroger le serveur.
    boolean verificationDue(long maintenant, boolean mobile) {
        synchronized (verrou) {
            // "attenteWifi" holds the version waiting for wifi, or 0 when none is waiting.
            long attente = nombre("attenteWifi");
            // Un téléchargement attend le wifi et on n'est plus sur données mobiles : tout de suite.
            if (attente != 0 && !mobile) return true;
            long derniere = nombre("derniereVerif");
            // A check is not due only when 0 <= maintenant - derniere < 20 h. Example: with
            // derniere at 1000 ms, maintenant at 1000 + INTERVALLE_MS - 1 is not due. A clock set
            // back below derniere makes a check due at once.
            if (maintenant - derniere < INTERVALLE_MS && maintenant >= derniere) return false;
            return true;
        }
    }

    void noterVerification(long maintenant) {
        synchronized (verrou) {
            java.util.Map<String, String> ecriture = new java.util.HashMap<String, String>();
            ecriture.put("derniereVerif", String.valueOf(maintenant));
            memoire.ecrire(ecriture);
        }
    }

    // Chemin d'entrée : reçoit un manifeste et sa signature, installe ou refuse.
    String recevoir(byte[] octets, String signature, boolean mobile, Embarque embarque, Reseau reseau) {
        VerificationContenu.Manifeste manifeste;
        try {
            // Verified with the active keys only, so once revoked the principal key no longer
            // verifies anything.
            manifeste = VerificationContenu.lire(octets, signature, clesActives());
        } catch (VerificationContenu.Refus refus) {
            return "refus:" + refus.raison;
        }

        // Un manifeste signé par la clef de secours, alors que la principale n'est pas encore
        // révoquée, coupe la principale. Le plancher retombe alors sur celui de la coque.
        final boolean coupure = !principaleRevoquee() && signeeParSecours(octets, signature);

        long actuelle; Set<Long> noire;
        long plancher;
        synchronized (verrou) {
            actuelle = nombre("actuelle");
            long candidate = nombre("candidate");
            long essai = nombre("essai");
            // Principale révoquée : les versions qui ne se vérifient plus n'ancrent pas le plancher.
            long actuelleRetenue = actuelle;
            // Only the local copies change; the stored state is left alone.
            if (principaleRevoquee()) {
                if (actuelle != 0 && !versionSaine(actuelle)) actuelleRetenue = 0;
                if (candidate != 0 && !versionSaine(candidate)) candidate = 0;
                if (essai != 0 && !versionSaine(essai)) essai = 0;
            }
            // Example: actuelle 12, candidate 14 and shell floor 5 give plancher 14. On a cut it
            // is 5, so the secours key can replace versions the principal key signed.
            plancher = coupure ? VerificationContenu.plancherCoque(versionCoque)
                : Math.max(Math.max(actuelleRetenue, candidate),
                    Math.max(essai, VerificationContenu.plancherCoque(versionCoque)));
            noire = listeNoire();
        }
        // Runs outside the lock, on the snapshot taken above.
        String raisonRefus = VerificationContenu.acceptable(manifeste, versionCoque, plancher, noire);
        if (raisonRefus != null) {
            if ("pas-plus-recent".equals(raisonRefus)) return "a-jour";
            return "refus:" + raisonRefus;
        }

        // La révocation est mémorisée avant l'installation.
        if (coupure) {
            java.util.Map<String, String> revocation = new java.util.HashMap<String, String>();
            revocation.put("revoquee", empreinteCle(cles[0]));
            synchronized (verrou) { memoire.ecrire(revocation); }
        }

        // Lets a nettoyer() running meanwhile keep this version's tmp- and v- folders. It is reset
        // in finally whatever the outcome.
        enPreparation = manifeste.version;
        String resultat;
        try {
            // Le verrou n'est pas tenu pendant l'installation.
            resultat = installer(manifeste, octets, signature, actuelle, mobile, embarque, reseau);
        } catch (Exception e) {
            resultat = "echec:" + e.getClass().getSimpleName();
        } finally {
            enPreparation = 0;
        }
        // Hors attente du wifi, une attente précédente n'a plus lieu d'être.
        if (!resultat.startsWith("attente-wifi")) {
            java.util.Map<String, String> raz = new java.util.HashMap<String, String>();
            raz.put("attenteWifi", "0");
            synchronized (verrou) { memoire.ecrire(raz); }
        }
        return resultat;
    }

    // Installe dans tmp-<version>, vérifie le tout, puis renomme en v-<version>.
    private String installer(VerificationContenu.Manifeste manifeste, byte[] octets, String signature,
            long actuelle, boolean mobile, Embarque embarque, Reseau reseau) throws java.io.IOException {

        // Les brouillons d'autres versions sont effacés.
        File dossierTmp = new File(racine, "tmp-" + manifeste.version);
        // A draft of this same version is kept, so an interrupted download, or one deferred for
        // wifi, resumes from its verified files.
        File[] existants = racine.listFiles();
        if (existants != null) for (File f : existants) {
            if (f.getName().startsWith("tmp-") && !f.equals(dossierTmp)) effacer(f);
        }
        File www = new File(dossierTmp, "www");
        if (!www.isDirectory() && !www.mkdirs()) return "echec:dossier";

        // Fichier de travail où chaque copie est vérifiée avant de prendre sa place.
        File encours = new File(dossierTmp, "encours");

        // Un fichier de la version actuelle n'est recyclé que si le même chemin y porte
        // la même empreinte.
        java.util.Map<String, String> locaux = new java.util.HashMap<String, String>();
        File sourceLocale = null;
        // Files are recycled only from an actuelle that passes versionSaine().
        if (actuelle != 0 && versionSaine(actuelle)) {
            sourceLocale = www(actuelle);
            VerificationContenu.Manifeste ancien = manifesteDe(actuelle);
            if (ancien != null) for (VerificationContenu.Fichier f : ancien.fichiers) {
                locaux.put(f.chemin, f.sha256);
            }
        }

        // On récupère ce qui est déjà là, localement ou dans l'APK ; on ne retient que ce qui manque.
        long aTelecharger = 0;
        Set<VerificationContenu.Fichier> manquants = new LinkedHashSet<VerificationContenu.Fichier>();
        for (VerificationContenu.Fichier f : manifeste.fichiers) {
            File cible = dans(www, f.chemin);
            // A file already in the draft with the published size and sha256 is kept as it is.
            if (cible.isFile() && cible.length() == f.taille
                    && empreinte(cible).equals(f.sha256)) continue;
            boolean pose = false;
            // poser() re-verifies size and sha256 whatever the source. A mismatched local copy
            // falls through to the APK, then to the download list.
            if (sourceLocale != null && f.sha256.equals(locaux.get(f.chemin))) {
                java.io.InputStream entree = null;
                // A path refused by dans() or a missing file counts as absent here.
                try { entree = new java.io.FileInputStream(dans(sourceLocale, f.chemin)); }
                catch (java.io.IOException absent) { entree = null; }
                if (entree != null) pose = poser(entree, encours, cible, f);
            }
            if (!pose && embarque != null) {
                java.io.InputStream entree = null;
                try { entree = embarque.ouvrir(f.chemin); }
                catch (java.io.IOException absent) { entree = null; }
                if (entree != null) pose = poser(entree, encours, cible, f);
            }
            if (pose) continue;
            manquants.add(f);
            aTelecharger += f.taille;
        }

        // Au-delà du seuil, sur données mobiles, on attend le wifi.
        if (aTelecharger > SEUIL_DONNEES_MOBILES && mobile) {
            java.util.Map<String, String> ecriture = new java.util.HashMap<String, String>();
            ecriture.put("attenteWifi", String.valueOf(manifeste.version));
            synchronized (verrou) { memoire.ecrire(ecriture); }
            return "attente-wifi:" + aTelecharger;
        }

        // Place libre : ce qui reste à télécharger plus 20 Mo de marge.
        if (racine.getUsableSpace() < aTelecharger + 20L * 1024 * 1024) {
            return "echec:place";
        }

        // Téléchargement, chaque fichier vérifié contre sa taille et son sha256.
        for (VerificationContenu.Fichier f : manquants) {
            String adresse;
            try {
                adresse = VerificationContenu.adresse(f);
            } catch (VerificationContenu.Refus refus) {
                // One file with an unacceptable source refuses the whole version. The draft stays
                // in place.
                return "refus:source";
            }
            // poser() closes the stream whatever the result.
            if (!poser(reseau.ouvrir(adresse), encours, dans(www, f.chemin), f)) {
                return "refus:altere:" + f.chemin;
            }
        }
        // The manifest and signature are stored so manifesteDe() can re-verify this version later
        // with the keys active at that time.
        ecrireFichier(new File(dossierTmp, "manifeste.json"), octets);
        ecrireFichier(new File(dossierTmp, "manifeste.sig"), signature.getBytes("US-ASCII"));

        File definitif = dossierVersion(manifeste.version);
        // Un ancien dossier de cette version est remplacé par le brouillon.
        effacer(definitif);
        // On failure the files stay in the tmp- draft.
        if (!dossierTmp.renameTo(definitif)) return "echec:renommage";
        // Revérifier la version installée avant d'en faire la candidate.
        synchronized (verrou) {
            // Held under the lock so demarrage() cannot see the new candidate before this check
            // and write.
            if (!versionSaine(manifeste.version)) {
                effacer(definitif);
                return "refus:apres-installation";
            }
            java.util.Map<String, String> ecriture = new java.util.HashMap<String, String>();
            ecriture.put("candidate", String.valueOf(manifeste.version));
            ecriture.put("attenteWifi", "0");
            memoire.ecrire(ecriture);
            // Removes the previous candidate and every other folder that is not kept.
            nettoyer();
        }
        return "candidate:" + manifeste.version;
    }

    // Copie un flux vers sa cible uniquement après avoir retrouvé la taille et le sha256 publiés.
    // Le fichier de travail prend la place seulement si cette preuve réussit.
    private static boolean poser(
            java.io.InputStream entree, File encours,
            File cible, VerificationContenu.Fichier ref) throws java.io.IOException {
        // encours is reused for every file, one file at a time.
        java.io.OutputStream sortie = new java.io.FileOutputStream(encours);
        boolean lu;
        try {
            lu = VerificationContenu.copierEnVerifiant(entree, sortie, ref.taille, ref.sha256);
        } finally {
            try { sortie.close(); } catch (java.io.IOException ignore) {}
            try { entree.close(); } catch (java.io.IOException ignore) {}
        }
        // The target is left untouched when verification fails.
        if (!lu) { encours.delete(); return false; }
        File dossier = cible.getParentFile();
        if (dossier != null && !dossier.isDirectory() && !dossier.mkdirs()) {
            encours.delete(); return false;
        }
        // renameTo n'écrase pas toujours : l'ancienne cible est supprimée d'abord.
        if (cible.exists() && !cible.delete()) { encours.delete(); return false; }
        if (!encours.renameTo(cible)) { encours.delete(); return false; }
        return true;
    }

    File dossierVersion(long version) {
        return new File(racine, "v-" + version);
    }

    File www(long version) {
        return new File(dossierVersion(version), "www");
    }

    // Relit et revérifie le manifeste gardé d'une version, avec les clefs actives ;
    // null s'il manque, ne se vérifie pas ou porte une autre version.
    private VerificationContenu.Manifeste manifesteDe(long version) {
        try {
            File dossier = dossierVersion(version);
            byte[] m = lireFichier(new File(dossier, "manifeste.json"), VerificationContenu.MAX_MANIFESTE);
            byte[] s = lireFichier(new File(dossier, "manifeste.sig"), VerificationContenu.MAX_SIGNATURE);
            VerificationContenu.Manifeste lu = VerificationContenu.lire(m, new String(s, "US-ASCII"), clesActives());
            // A manifest for another version, copied into this folder, is rejected.
            return (lu.version == version) ? lu : null;
        } catch (Exception e) {
            return null;
        }
    }

    // Vérifie le manifeste gardé, sa compatibilité avec la coque, et que tous les fichiers
    // annoncés existent à la bonne taille. Le sha256 n'est pas recalculé ici.
    boolean versionSaine(long version) {
        VerificationContenu.Manifeste m = manifesteDe(version);
        if (m == null) return false;
        // Content that needs a newer shell, or sits at or below the shell's floor, is not served.
        if (m.coqueMin > versionCoque) return false;
        if (m.version <= VerificationContenu.plancherCoque(versionCoque)) return false;
        File www = www(version);
        try {
            for (VerificationContenu.Fichier f : m.fichiers) {
                File local = dans(www, f.chemin);
                // Only sizes are compared here; the sha256 is checked when each file is written.
                if (!local.isFile() || local.length() != f.taille) return false;
            }
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    // Efface tout sauf actuelle, essai, candidate, le brouillon qui attend le wifi
    // et la version en préparation.
    void nettoyer() {
        // Both callers in this class hold verrou.
        Set<String> garder = new HashSet<String>();
        garder.add("v-" + nombre("actuelle"));
        garder.add("v-" + nombre("essai"));
        garder.add("v-" + nombre("candidate"));
        garder.add("tmp-" + nombre("attenteWifi"));
        garder.add("tmp-" + enPreparation);
        // v-enPreparation protects a folder just renamed, before the candidate is recorded.
        garder.add("v-" + enPreparation);
        File[] existants = racine.listFiles();
        if (existants == null) return;
        for (File f : existants) {
            if (!garder.contains(f.getName())) effacer(f);
        }
    }

    // Garde de chemin : tout passe par là avant d'ouvrir un fichier.
    static File dans(File racineVersion, String chemin) throws java.io.IOException {
        if (!VerificationContenu.cheminSur(chemin)) throw new java.io.IOException("chemin refuse");
        File cible = new File(racineVersion, chemin);
        String cano = cible.getCanonicalPath();
        // The trailing separator stops a sibling such as "www2" from matching the root "www".
        // Canonical paths also catch ".." and links that lead out of the folder.
        if (!cano.startsWith(racineVersion.getCanonicalPath() + File.separator)) {
            throw new java.io.IOException("hors du dossier");
        }
        return cible;
    }

    // --- aides -----------------------------------------------------------------

    // Les clefs acceptées ; la principale est remplacée par "" une fois révoquée.
    String[] clesActives() {
        // With fewer than two keys there is no secours key, so no revocation.
        if (cles == null || cles.length < 2) return cles;
        String revoquee = memoire.lire("revoquee");
        String principale = empreinteCle(cles[0]);
        // The key is revoked only when the stored fingerprint matches the current principal key.
        // An empty fingerprint never matches.
        if (revoquee != null && revoquee.length() > 0 && principale.length() > 0
                && revoquee.equals(principale)) return new String[] { "", cles[1] };
        return cles;
    }

    /**
     * Identity comparison: clesActives() returns the same array unless it built the revoked one.
     */
    boolean principaleRevoquee() { return clesActives() != cles; }

    // Vrai si la signature se vérifie avec la seule clef de secours.
    private boolean signeeParSecours(byte[] manifesteOctets, String enteteSignature) {
        // No secours key is configured, so there is never a cut.
        if (cles == null || cles.length < 2 || cles[1] == null || cles[1].trim().length() == 0) {
            return false;
        }
        return VerificationContenu.signatureValable(manifesteOctets, enteteSignature,
                new String[] { cles[1] });
    }

    /**
     * The sha256 of the trimmed key text, in hex. Any failure gives "".
     */
    static String empreinteCle(String cleEncodee) {
        if (cleEncodee == null || cleEncodee.trim().length() == 0) return "";
        try {
            byte[] empreinte = MessageDigest.getInstance("SHA-256")
                .digest(cleEncodee.trim().getBytes("US-ASCII"));
            return VerificationContenu.hex(empreinte);
        } catch (Exception e) {
            return "";
        }
    }

    Set<Long> listeNoire() {
        Set<Long> resultat = new LinkedHashSet<Long>();
        String brut = memoire.lire("noire");
        if (brut == null || brut.length() == 0) return resultat;
        for (String morceau : brut.split(",")) {
            // Unparsable pieces are skipped rather than failing the whole list.
            try { resultat.add(Long.parseLong(morceau.trim())); }
            catch (NumberFormatException ignore) {}
        }
        return resultat;
    }

    private boolean enListeNoire(long version) {
        return listeNoire().contains(version);
    }

    // Ajoute la version à la liste noire, qui ne garde que les LISTE_NOIRE_MAX dernières.
    private void mettreEnListeNoire(long version) {
        Set<Long> liste = listeNoire();
        liste.add(version);
        StringBuilder sb = new StringBuilder();
        // Example: with 21 versions after adding, apres is 1, so the oldest stored entry is
        // dropped. Re-adding a version already listed keeps its old place.
        int apres = Math.max(0, liste.size() - LISTE_NOIRE_MAX);
        for (long v : liste) {
            if (apres-- > 0) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(v);
        }
        java.util.Map<String, String> ecriture = new java.util.HashMap<String, String>();
        ecriture.put("noire", sb.toString());
        memoire.ecrire(ecriture);
    }

    /**
     * Missing or unparsable values read as 0, which means "none" for every version key.
     */
    private long nombre(String cle) {
        String v = memoire.lire(cle);
        if (v == null || v.length() == 0) return 0;
        try { return Long.parseLong(v); } catch (NumberFormatException e) { return 0; }
    }

    // Empreinte sha256 d'un fichier, en hexadécimal.
    private static String empreinte(File f) throws java.io.IOException {
        java.io.InputStream entree = new java.io.FileInputStream(f);
        try {
            MessageDigest empreinte = MessageDigest.getInstance("SHA-256");
            byte[] tampon = new byte[65536];
            int n;
            while ((n = entree.read(tampon)) != -1) empreinte.update(tampon, 0, n);
            return VerificationContenu.hex(empreinte.digest());
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new java.io.IOException("sha256");
        } finally {
            entree.close();
        }
    }

    private static byte[] lireFichier(File f, int max)
            throws java.io.IOException, VerificationContenu.Refus {
        java.io.InputStream entree = new java.io.FileInputStream(f);
        try {
            return VerificationContenu.lireBorne(entree, max);
        } finally {
            entree.close();
        }
    }

    private static void ecrireFichier(File f, byte[] octets) throws java.io.IOException {
        java.io.FileOutputStream sortie = new java.io.FileOutputStream(f);
        try { sortie.write(octets); } finally { sortie.close(); }
    }

    /**
     * Deletes recursively; failed deletions are ignored.
     */
    static void effacer(File f) {
        if (f == null || !f.exists()) return;
        File[] enfants = f.listFiles();
        if (enfants != null) for (File enfant : enfants) effacer(enfant);
        f.delete();
    }
}
