package com.valronix.eminibible;

/*
 * Vérification du manifeste de contenu signé et des fichiers qu'il décrit.
 */
final class VerificationContenu {

    static final String FORMAT = "emini-contenu-1";

    static final long MAX_OCTETS = 50L * 1024 * 1024;
    static final int MAX_FICHIERS = 2000;
    static final int MAX_MANIFESTE = 1024 * 1024;

    static final int MAX_SIGNATURE = 1024;

    /* Ordre du groupe de la courbe P-256 : seules les clés sur cette courbe sont acceptées. */
    private static final java.math.BigInteger ORDRE_P256 = new java.math.BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);

    static final String BASE = "https://www.depot-contenu.example/";

    private static final java.util.regex.Pattern TETE = java.util.regex.Pattern.compile(
            "^\\{\"format\":\"" + FORMAT + "\",\"version\":([1-9][0-9]{0,17}),\"coqueMin\":(0|[1-9][0-9]{0,17}),"
            + "\"canal\":\"apk\",\"fichiers\":\\[$");

    private static final java.util.regex.Pattern LIGNE = java.util.regex.Pattern.compile(
            "^\\{\"chemin\":\"([A-Za-z0-9._/\\-]{1,200})\",\"taille\":(0|[1-9][0-9]{0,17}),"
            + "\"sha256\":\"([0-9a-f]{64})\",\"source\":\"([A-Za-z0-9._/\\-]{1,300})\"\\}(,?)$");

    /** Segments non vides séparés par `/`, sans point en tête de segment. */
    private static final java.util.regex.Pattern CHEMIN = java.util.regex.Pattern.compile(
            "^[A-Za-z0-9_\\-][A-Za-z0-9._\\-]*(/[A-Za-z0-9_\\-][A-Za-z0-9._\\-]*)*$");

    /** Soit un fichier sous `app/`, soit un objet `contenu-apk/f/` nommé par son SHA-256. */
    private static final java.util.regex.Pattern SOURCE = java.util.regex.Pattern.compile(
            "^(app/[A-Za-z0-9_\\-][A-Za-z0-9._\\-]*(/[A-Za-z0-9_\\-][A-Za-z0-9._\\-]*)*|"
            + "contenu-apk/f/[0-9a-f]{64})$");

    private VerificationContenu() {}

    static final class Refus extends Exception {

        private static final long serialVersionUID = 1L;

        final String raison;

        Refus(String raison) { super(raison); this.raison = raison; }
    }

    static final class Fichier {

        final String chemin;
        final long taille;
        final String sha256;
        final String source;

        Fichier(String chemin, long taille, String sha256, String source) {

            this.chemin = chemin;
            this.taille = taille;
            this.sha256 = sha256;
            this.source = source;
        }
    }

    static final class Manifeste {

        final long version;
        final long coqueMin;
        final java.util.List<Fichier> fichiers;
        /** somme des tailles déclarées, acceptée seulement si elle respecte la borne dure */
        final long total;

        Manifeste(long version, long coqueMin, java.util.List<Fichier> fichiers, long total) {

            this.version = version;
            this.coqueMin = coqueMin;
            this.fichiers = java.util.Collections.unmodifiableList(fichiers);
            this.total = total;
        }
    }

    /* --- chemin ----------------------------------------------------------------------------------------------- */

    static boolean cheminSur(String chemin) {

        if (chemin == null || chemin.length() == 0 || chemin.length() > 200
                || !CHEMIN.matcher(chemin).matches()) return false;
        for (String morceau : chemin.split("/", -1)) {
            if (morceau.equals("..") || morceau.equals(".") || morceau.length() == 0) return false;
        }
        return true;
    }

    static boolean sourceSure(String source) {

        if (source == null || !SOURCE.matcher(source).matches()) return false;
        for (String morceau : source.split("/", -1)) {
            if (morceau.equals("..") || morceau.equals(".") || morceau.length() == 0) return false;
        }
        return true;
    }

    /** Adresse de téléchargement d'un fichier, sous l'adresse de base. */
    static String adresse(Fichier fichier) throws Refus {

        // `Fichier` can be built outside `lire`, so the source is checked again before it is
        // joined to BASE.
        if (!sourceSure(fichier.source)) throw new Refus("source");
        return BASE + fichier.source;
    }

    /* --- manifeste -------------------------------------------------------------------------------------------- */

    static Manifeste lire(byte[] octets, String signature, String[] cles) throws Refus {

        if (octets == null || octets.length == 0 || octets.length > MAX_MANIFESTE) throw new Refus("taille-manifeste");

        /* signature d'abord, sur les octets exacts reçus */
        if (!signatureValable(octets, signature, cles)) throw new Refus("signature");

        /* ASCII imprimable et sauts de ligne seulement */
        for (byte octet : octets) {
            // Java bytes are signed, so 0x80–0xFF are negative and already fail this test; the next
            // loop states that rule on its own. '\r' is refused here, so CRLF line endings never parse.
            if (octet < 0x20 && octet != '\n') throw new Refus("caractere");
        }
        for (byte octet : octets) {
            if ((octet & 0x80) != 0) throw new Refus("caractere");
        }

        // Every byte is below 0x80 at this point, so the US-ASCII decode maps bytes to chars one
        // for one. The -1 limit keeps the trailing empty piece that the next check relies on.
        String[] lignes = new String(octets, java.nio.charset.Charset.forName("US-ASCII")).split("\n", -1);

        /* minimum : tête + au moins une ligne + fermeture, le dernier morceau vide derrière son saut de ligne */
        if (lignes.length < 4 || !lignes[lignes.length - 1].isEmpty()
                || !lignes[lignes.length - 2].equals("]}")) throw new Refus("forme");

        java.util.regex.Matcher tete = TETE.matcher(lignes[0]);
        if (!tete.matches()) throw new Refus("format");

        // The patterns allow at most 18 digits, so parseLong cannot overflow. A version is at
        // least 1, and coqueMin may be 0.
        long version = Long.parseLong(tete.group(1));
        long coqueMin = Long.parseLong(tete.group(2));

        // Example: three entries give the pieces head, 3 lines, "]}" and "", so 6 − 3 = 3.
        int nombre = lignes.length - 3; /* tête · fichiers · fermeture · morceau final vide */
        if (nombre <= 0 || nombre > MAX_FICHIERS) throw new Refus("fichiers");

        java.util.List<Fichier> fichiers = new java.util.ArrayList<Fichier>(nombre);
        long total = 0L;
        String precedent = "";
        boolean racine = false;

        for (int i = 1; i <= nombre; i++) {
            java.util.regex.Matcher ligne = LIGNE.matcher(lignes[i]);
            if (!ligne.matches()) throw new Refus("ligne:" + i);

            /* la virgule sépare exactement les entrées : présente partout sauf après la dernière */
            boolean derniere = (i == nombre);
            // group(5) is "," or empty. Every entry but the last must end with a comma and the
            // last must not, so equality with `derniere` means refusal.
            if (ligne.group(5).equals(",") == derniere) throw new Refus("virgule:" + i);

            String chemin = ligne.group(1);
            long taille = Long.parseLong(ligne.group(2));
            String sha256 = ligne.group(3);
            String source = ligne.group(4);

            /* chemins sûrs et strictement croissants, donc sans doublon */
            if (!cheminSur(chemin)) throw new Refus("chemin:" + i);
            // `precedent` starts as "", which every non-empty path sorts after, so the first entry
            // always passes. After that, each path must be strictly greater than the previous one,
            // which rules out duplicates.
            if (chemin.compareTo(precedent) <= 0) throw new Refus("ordre:" + i);
            if (!sourceSure(source)) throw new Refus("source:" + i);
            /* un objet contenu-apk doit être nommé par l'empreinte déclarée */
            if (source.startsWith("contenu-apk/f/") && !source.equals("contenu-apk/f/" + sha256))
                throw new Refus("objet:" + i);

            // Each size is below 10^18 and the running total is checked against 50 MiB on every
            // step, so the sum cannot overflow a long.
            total += taille;
            if (total > MAX_OCTETS) throw new Refus("total");
            // The manifest is refused unless one entry is exactly `index.html` at the root.
            if (chemin.equals("index.html")) racine = true;

            fichiers.add(new Fichier(chemin, taille, sha256, source));
            precedent = chemin;
        }

        if (!racine) throw new Refus("index.html");
        return new Manifeste(version, coqueMin, fichiers, total);
    }

    /* --- contrôles à la réception ----------------------------------------------------------------------------- */

    /**
     * null si le manifeste est acceptable, sinon le motif : `coque-trop-vieille`, `pas-plus-recent`
     * (version non strictement supérieure à celle qui est en place) ou `liste-noire`.
     */
    static String acceptable(Manifeste manifeste, long versionCoque, long plancher, java.util.Set<Long> listeNoire) {

        if (manifeste.coqueMin > versionCoque) return "coque-trop-vieille";
        // An equal version is refused. Only a strictly newer manifest replaces the installed one.
        if (manifeste.version <= plancher) return "pas-plus-recent";
        if (listeNoire != null && listeNoire.contains(manifeste.version)) return "liste-noire";
        return null;
    }

    /**
     * Vrai si l'une des clés publiques P-256 (X.509 en Base64) valide la signature SHA256withECDSA des octets.
     */
    static boolean signatureValable(byte[] octets, String signatureTexte, String[] clesTexte) {

        byte[] signature = base64(signatureTexte == null ? null : signatureTexte.trim());
        // Caps the decoded signature before any key is tried. Empty or malformed Base64 is refused
        // here.
        if (signature == null || signature.length == 0 || signature.length > 80) return false;
        if (clesTexte == null) return false;
        for (String cleTexte : clesTexte) {
            if (cleTexte == null || cleTexte.trim().length() == 0) continue;
            try {
                byte[] spec = base64(cleTexte.trim());
                if (spec == null) continue;
                java.security.PublicKey cle = java.security.KeyFactory.getInstance("EC")
                        .generatePublic(new java.security.spec.X509EncodedKeySpec(spec));
                if (!(cle instanceof java.security.interfaces.ECPublicKey)) continue;
                // Only the curve order is compared, so only keys whose order equals the P-256
                // order go on to verification.
                if (!ORDRE_P256.equals(((java.security.interfaces.ECPublicKey) cle).getParams().getOrder())) continue;

                java.security.Signature controle = java.security.Signature.getInstance("SHA256withECDSA");
                controle.initVerify(cle);
                controle.update(octets);
                if (controle.verify(signature)) return true;
            } catch (Exception illisible) {

                /* une clé illisible est ignorée : on essaie la suivante */
            }
        }
        return false;
    }

    /** Base64 standard (RFC 4648) ; null si mal formé. */
    static byte[] base64(String texte) {

        if (texte == null || texte.length() == 0 || texte.length() % 4 != 0) return null;
        // Example: "TQ==" gives reste 2 and 4/4·3 − 2 = 1 byte; "TWE=" gives 2 bytes.
        int reste = texte.endsWith("==") ? 2 : (texte.endsWith("=") ? 1 : 0);
        byte[] sortie = new byte[texte.length() / 4 * 3 - reste];
        int pos = 0;
        for (int debut = 0; debut < texte.length(); debut += 4) {
            int[] sexte = new int[4];
            for (int i = 0; i < 4; i++) {
                char c = texte.charAt(debut + i);
                if (c >= 'A' && c <= 'Z') sexte[i] = c - 'A';
                else if (c >= 'a' && c <= 'z') sexte[i] = c - 'a' + 26;
                else if (c >= '0' && c <= '9') sexte[i] = c - '0' + 52;
                else if (c == '+') sexte[i] = 62;
                else if (c == '/') sexte[i] = 63;
                /* le padding n'a le droit d'être là qu'à la toute dernière quarte, jamais à l'intérieur du texte */
                else if (c == '=' && debut + 4 == texte.length() && i >= 4 - reste) sexte[i] = 0;
                else return null;
            }
            int bloc = sexte[0] << 18 | sexte[1] << 12 | sexte[2] << 6 | sexte[3];
            // The `pos` guards drop the zero bytes that come from padding.
            if (pos < sortie.length) sortie[pos++] = (byte) (bloc >> 16);
            if (pos < sortie.length) sortie[pos++] = (byte) (bloc >> 8);
            if (pos < sortie.length) sortie[pos++] = (byte) bloc;
        }
        return sortie;
    }

    /* --- octets ----------------------------------------------------------------------------------------------- */

    /**
     * Copie le flux en vérifiant le total et l'empreinte : un paquet plus long que sa déclaration
     * s'arrête dès le premier octet de trop.
     */
    static boolean copierEnVerifiant(java.io.InputStream entree, java.io.OutputStream sortie,
                                     long taille, String sha256) throws java.io.IOException {

        java.security.MessageDigest digest;
        try { digest = java.security.MessageDigest.getInstance("SHA-256"); }
        catch (Exception impossible) { throw new java.io.IOException("sha256"); }

        byte[] tampon = new byte[64 * 1024];
        long lus = 0L;
        for (;;) {
            int n = entree.read(tampon);
            if (n == -1) break;
            lus += n;
            // Returns before hashing or writing the excess. On false, `sortie` may already hold
            // part of the data, which the caller has to discard.
            if (lus > taille) return false;
            digest.update(tampon, 0, n);
            sortie.write(tampon, 0, n);
        }
        // `hex` emits lowercase, and the manifest pattern only admits lowercase hex, so a plain
        // equals is enough.
        return lus == taille && hex(digest.digest()).equals(sha256);
    }

    /** Lit tout le flux, en refusant au-delà de `maximum` octets. */
    static byte[] lireBorne(java.io.InputStream entree, int maximum) throws java.io.IOException, Refus {

        java.io.ByteArrayOutputStream sortie = new java.io.ByteArrayOutputStream();
        byte[] tampon = new byte[16 * 1024];
        int n;
        while ((n = entree.read(tampon)) != -1) {
            // The check comes before the write, so the buffer never grows past `maximum`.
            if (sortie.size() + n > maximum) throw new Refus("trop-gros");
            sortie.write(tampon, 0, n);
        }
        return sortie.toByteArray();
    }

    static String hex(byte[] octets) {

        char[] car = new char[octets.length * 2];
        char[] hex = "0123456789abcdef".toCharArray();
        for (int i = 0; i < octets.length; i++) {
            // The shift sign-extends negative bytes, and the mask keeps the 4-bit index in 0–15.
            car[i * 2] = hex[(octets[i] >> 4) & 0xf];
            car[i * 2 + 1] = hex[octets[i] & 0xf];
        }
        return new String(car);
    }

    /** Plancher de coque : version × 100 + 99. */
    static long plancherCoque(long versionCoque) {

        // Example: 12 gives 1299.
        return versionCoque * 100L + 99L;
    }
}
