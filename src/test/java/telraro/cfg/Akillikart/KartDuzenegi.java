/*
 * softHsmKur wipes the folder of the SoftHSM2 config, writes a new config and, for each token,
 * initializes it with softhsm2-util. It then makes a self-signed certificate and key with openssl,
 * converts the key to DER and writes key and certificate into the token with pkcs11-tool under the
 * same CKA_ID. The EC token's PIN is changed last. Every external command goes through calistir,
 * which fails the setup with the command line and its output on a non-zero exit. The kuruldu flag
 * makes the setup run once per JVM.
 */
package telraro.cfg.Akillikart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Kartın yerine SoftHSM2: SOFTHSM2_CONF'un gösterdiği klasörde iki jeton kurar, "rsa" (imza
 * sertifikası CKA_ID 01, şifreleme sertifikası 02) ve "ec" (P-256 imza sertifikası 01, PIN'i EC_PIN).
 * Kütüphane bu JVM'de ilk kez başlatılmadan önce çağrılmalıdır. PFX dosyaları keytool ile yapılır.
 */
public final class KartDuzenegi {

    /**
     * The test module path, also the value later compared with the driver each listed card
     * reports.
     */
    public static final String SURUCU = "/usr/lib/softhsm/libsofthsm2.so";
    /**
     * The user PIN given to both tokens at init; the ec token keeps it only until its PIN change
     * at the end of setup.
     */
    public static final String PIN = "1234";
    /** EC kartın PIN'i, varsayılan karakter kümesinde iki bayt tutan bir harf içerir. */
    public static final String EC_PIN = "12ş4";
    public static final String RSA_TCKN = "12345678901";
    public static final String EC_TCKN = "10987654321";
    /**
     * Read and set only inside the synchronized softHsmKur, so concurrent test classes cannot set
     * up twice.
     */
    private static boolean kuruldu = false;

    public static synchronized void softHsmKur() throws Exception {
        if (kuruldu) return;
        // SOFTHSM2_CONF must be set in the environment; without it Paths.get receives null and
        // setup throws.
        Path conf = Paths.get(System.getenv("SOFTHSM2_CONF"));
        Path klasor = conf.getParent();
        if (Files.exists(klasor)) {
            try (Stream<Path> s = Files.walk(klasor)) {
                // Sorting in reverse order deletes files before their folders, so each folder is
                // already empty when it is deleted.
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(klasor.resolve("tokens"));
        Files.write(conf, ("directories.tokendir = " + klasor.resolve("tokens")
                + "\nobjectstore.backend = file\nlog.level = ERROR\n").getBytes());

        jetonKur(klasor, "rsa");
        sertifikaYaz(klasor, "rsa", "01", "Ali Veli", RSA_TCKN, "digitalSignature,nonRepudiation", "rsa:2048");
        sertifikaYaz(klasor, "rsa", "02", "Ali Veli", RSA_TCKN, "keyEncipherment,dataEncipherment", "rsa:2048");
        jetonKur(klasor, "ec");
        sertifikaYaz(klasor, "ec", "01", "Ayse Mühür", EC_TCKN, "digitalSignature,nonRepudiation",
                "ec", "-pkeyopt", "ec_paramgen_curve:P-256");
        // The PIN changes only after both objects are written, because sertifikaYaz logs in with
        // PIN.
        calistir(klasor, "pkcs11-tool", "--module", SURUCU, "--token-label", "ec", "--login", "--pin", PIN,
                "--change-pin", "--new-pin", EC_PIN);
        kuruldu = true;
    }

    /** Anahtar verilmezse RSA 2048; örneğin "-keyalg", "EC", "-groupname", "secp256r1". */
    public static void pfxYap(Path dosya, String alias, String pin, String tckn, String... anahtar) throws Exception {
        // keytool comes from the running JDK; the same pin protects store and key, and
        // SERIALNUMBER in the dname carries the TCKN.
        List<String> komut = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-storetype", "PKCS12", "-keystore", dosya.toString(), "-storepass", pin, "-keypass", pin,
                "-alias", alias, "-dname", "CN=Pfx Kullanici, SERIALNUMBER=" + tckn,
                "-ext", "KeyUsage=digitalSignature,nonRepudiation", "-validity", "30"));
        // Extra arguments replace the RSA default instead of being added to it.
        komut.addAll(anahtar.length > 0 ? Arrays.asList(anahtar) : Arrays.asList("-keyalg", "RSA", "-keysize", "2048"));
        calistir(dosya.getParent(), komut.toArray(new String[0]));
    }

    private static void jetonKur(Path klasor, String etiket) throws Exception {
        // --free lets SoftHSM take the next free slot.
        calistir(klasor, "softhsm2-util", "--init-token", "--free", "--label", etiket,
                "--so-pin", "87654321", "--pin", PIN);
    }

    private static void sertifikaYaz(Path klasor, String jeton, String id, String ad, String tckn, String kullanim,
            String... anahtar) throws Exception {
        // The token label plus id names every file, for example rsa01.key, rsa01.der and
        // rsa01.key.der.
        String ad0 = jeton + id;
        List<String> req = new ArrayList<>(Arrays.asList("openssl", "req", "-x509", "-nodes", "-days", "30",
                "-keyout", ad0 + ".key", "-out", ad0 + ".der", "-outform", "DER",
                "-subj", "/CN=" + ad + "/serialNumber=" + tckn,
                "-addext", "keyUsage=critical," + kullanim, "-newkey"));
        // The key arguments come right after -newkey, so the first one must be the key spec, such
        // as "rsa:2048" or "ec" followed by -pkeyopt.
        req.addAll(Arrays.asList(anahtar));
        calistir(klasor, req.toArray(new String[0]));
        // The PEM key is converted to DER before pkcs11-tool writes it.
        calistir(klasor, "openssl", "pkey", "-in", ad0 + ".key", "-outform", "DER", "-out", ad0 + ".key.der");
        for (String[] nesne : new String[][] { { ad0 + ".key.der", "privkey" }, { ad0 + ".der", "cert" } }) {
            // Key and certificate share the same --id, which is how the certificate is paired with
            // its private key on the token.
            calistir(klasor, "pkcs11-tool", "--module", SURUCU, "--token-label", jeton, "--login", "--pin", PIN,
                    "--write-object", nesne[0], "--type", nesne[1], "--id", id, "--label", ad0);
        }
    }

    private static void calistir(Path klasor, String... komut) throws Exception {
        Process p = new ProcessBuilder(komut).directory(klasor.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full output pipe cannot stall the child process.
        String cikti = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", komut) + "\n" + cikti);
    }
}
