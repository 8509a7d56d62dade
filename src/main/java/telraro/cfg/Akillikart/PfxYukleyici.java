/*
 * Builds a signing source from a PKCS#12 file instead of a smart card. yukle reads the file path,
 * PIN and alias held by MotorAyarlari, loads the key store, and takes the private key and
 * certificate. It returns an IslemDurumu marked as PFX, using the same type rules and subject
 * parsing as the card scan with [PFX] added to each label. A missing file, alias, key or
 * certificate raises an Exception whose message names it.
 */
package telraro.cfg.Akillikart;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.Locale;

public class PfxYukleyici {

    private static final String OID_MALIMUHUR = "2.16.792.1.2.1.1.5.7.4.1";
    private static final String OID_NES = "2.16.792.1.2.1.1.5.7.1.1";

    private PfxYukleyici() {
    }

    /**
     * ayarlar.json altındaki pfx_test alanlarını kullanarak PFX dosyasını KeyStore
     * üzerinden yükler ve IslemDurumu döner.
     */
    public static IslemDurumu yukle() throws Exception {
        String dosyaYolu = MotorAyarlari.getPfxTestDosyaYolu();
        String pin = MotorAyarlari.getPfxTestPin();
        String alias = MotorAyarlari.getPfxTestAlias();

        if (dosyaYolu == null || dosyaYolu.trim().isEmpty()) {
            throw new Exception("PFX dosya yolu bos! (ayarlar.json -> pfx_test.dosya_yolu)");
        }
        if (!Files.exists(Paths.get(dosyaYolu))) {
            throw new Exception("PFX dosyasi bulunamadi: " + dosyaYolu);
        }

        // A null PIN is treated as empty, and the same characters unlock both the store and the
        // private key.
        if (pin == null) {
            pin = "";
        }

        // Log format: [TARIH]-[imzalamagitsin-token]:MESAJ
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
        // Writes to standard error whatever the debug switches are set to.
        System.err.println(stamp + "-[imzalamagitsin-token]:PFX yukleniyor: " + dosyaYolu);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream fis = new FileInputStream(dosyaYolu)) {
            ks.load(fis, pin.toCharArray());
        }

        // Alias seçimi: config'de varsa onu, yoksa ilk aliası kullan
        if (alias == null || alias.trim().isEmpty()) {
            Enumeration<String> aliases = ks.aliases();
            if (!aliases.hasMoreElements()) {
                throw new Exception("PFX icinde alias bulunamadi!");
            }
            alias = aliases.nextElement();
        } else if (!ks.containsAlias(alias)) {
            throw new Exception("PFX icinde belirtilen alias yok: " + alias);
        }

        PrivateKey pk = (PrivateKey) ks.getKey(alias, pin.toCharArray());
        if (pk == null) {
            throw new Exception("PFX private key alinamadi (alias=" + alias + ")");
        }
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        if (cert == null) {
            throw new Exception("PFX sertifikasi alinamadi (alias=" + alias + ")");
        }

        IslemDurumu kart = new IslemDurumu();
        kart.setKaynakTipi(IslemDurumu.KaynakTipi.PFX);
        kart.setSertifika(cert);
        kart.setPrivateKey(pk);
        // Slot -1 and a null library mark this result as having no PKCS#11 token behind it; the
        // private key is carried on the result instead.
        kart.setSlotID(-1L);
        kart.setKullanilanDll("PFX:" + dosyaYolu);
        kart.setDriverPath("PFX");
        kart.setAktifKutuphane(null);
        kart.setDurum(IslemDurumu.DurumKodu.BASARILI);
        kart.setMesaj("PFX Hazir");

        // Tip belirleme (token akisina yakin)
        if (checkOID(cert, OID_MALIMUHUR)) {
            kart.setKartTipi("KURUMSAL MALI MUHUR [PFX]");
        } else if (checkOID(cert, OID_NES)) {
            kart.setKartTipi("NITELIKLI E-IMZA [PFX]");
        } else {
            String algo = cert.getPublicKey().getAlgorithm();
            // Unlike the card scan, this EC check ignores case.
            kart.setKartTipi("EC".equalsIgnoreCase(algo) ? "Mali Muhur (EC) [PFX]" : "E-Imza (RSA) [PFX]");
        }

        parseSubject(cert, kart);
        System.err.println(stamp + "-[imzalamagitsin-token]:PFX hazir. alias=" + alias + ", kimlikNo=" + kart.getKimlikNo() + ", tip=" + kart.getKartTipi());
        return kart;
    }

    /**
     * Parses the subject the same way as KartYoneticisi: CN gives the name, SERIALNUMBER or
     * OID.2.5.4.5 gives the identity number, the whole subject is used when no name is set, and
     * Okunamadi is set on any error.
     */
    private static void parseSubject(X509Certificate cert, IslemDurumu rapor) {
        try {
            String dn = cert.getSubjectX500Principal().getName("RFC1779");
            for (String p : dn.split(",")) {
                String t = p.trim();
                String upper = t.toUpperCase(Locale.ENGLISH);
                if (upper.startsWith("CN=")) {
                    rapor.setAdSoyad(t.substring(3).replace("\"", ""));
                } else if (upper.startsWith("SERIALNUMBER=")) {
                    rapor.setKimlikNo(t.substring(13));
                } else if (upper.startsWith("OID.2.5.4.5=")) {
                    rapor.setKimlikNo(t.substring(12));
                }
            }
            if (rapor.getAdSoyad() == null) {
                rapor.setAdSoyad(dn);
            }
        } catch (Exception e) {
            rapor.setAdSoyad("Okunamadi");
        }
    }

    /**
     * Searches the certificate's toString text; any exception counts as no match.
     */
    private static boolean checkOID(X509Certificate cert, String targetOID) {
        try {
            return cert.toString().contains(targetOID);
        } catch (Exception e) {
            return false;
        }
    }
}
