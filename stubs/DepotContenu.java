// Stand-in de l'hôte de contenu www.depot-contenu.example, injoignable ici : un serveur HTTPS
// de fichiers statiques sur 127.0.0.1:443, au-dessus d'un dossier qu'on lui donne. 200 avec les
// octets exacts du fichier, 404 pour tout le reste, aucune redirection. Son certificat est fait
// à la construction (certificat.sh) ; l'app le joint par le fichier hosts et le magasin de
// confiance que lui passent les réglages de la JVM (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore).
package depot;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DepotContenu {

    private DepotContenu() {}

    /**
     * Sert ce dossier ; démarre le serveur au premier appel. Robolectric charge cette classe une
     * fois par bac à sable : le dossier et le serveur démarré sont donc notés dans les propriétés
     * de la JVM, communes à tous.
     */
    public static synchronized void servir(File racine) throws Exception {
        System.setProperty("depot.dossier", racine.getCanonicalPath());
        if (System.getProperty("depot.demarre") != null) return;
        KeyStore cles = KeyStore.getInstance("PKCS12");
        char[] mot = "depot-contenu".toCharArray();
        try (FileInputStream in = new FileInputStream("target/depot/depot.p12")) {
            cles.load(in, mot);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(cles, mot);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(tls));
        serveur.createContext("/", echange -> {
            File dossier = new File(System.getProperty("depot.dossier"));
            File f = new File(dossier, echange.getRequestURI().getPath()).getCanonicalFile();
            boolean trouve = "GET".equals(echange.getRequestMethod()) && f.isFile()
                    && f.getPath().startsWith(dossier.getPath() + File.separator);
            byte[] octets = trouve ? Files.readAllBytes(f.toPath()) : new byte[0];
            echange.sendResponseHeaders(trouve ? 200 : 404, trouve ? octets.length : -1);
            try (OutputStream sortie = echange.getResponseBody()) { sortie.write(octets); }
        });
        serveur.start();
        System.setProperty("depot.demarre", "oui");
    }
}
