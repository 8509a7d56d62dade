/*
 * Starts the system from a settings folder that must hold both `lisans.key` and `ayarlar.json`. It
 * first loads `HataYoneticisi` settings from the JSON, then decrypts the key and splits it into
 * pipe-separated license fields. After the expiry check it writes the fields into the static
 * `MotorAyarlari` settings, and only then parses the JSON again through `BasitJsonParser`. Any
 * failure is raised as an `Exception` before `setSistemAktif(true)` runs, so callers can treat a
 * throw as "system not started".
 */
package telraro.cfg.Akillikart;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class SistemBaslatici {

    public static void baslat(String ayarKlasorYolu) throws Exception {

        // Captured once, so the "ready" message at the end repeats this start timestamp instead of
        // a new one.
        String Localdate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
        System.err.println(Localdate + "-[imzalamagitsin-token]:Sistem Baslatiliyor... (vendor.example)");

        File klasor = new File(ayarKlasorYolu);
        File keyFile = new File(klasor, "lisans.key");
        File jsonFile = new File(klasor, "ayarlar.json");

        // Both files must exist; a missing one stops startup before any settings are touched.
        if (!keyFile.exists() || !jsonFile.exists()) {
            throw new Exception("Lisans veya ayar dosyalari eksik!");
        }

        //HataYoneticisi ayarlarını ayarlar.json'dan yükle
        HataYoneticisi.ayarlariYukle(jsonFile.getAbsolutePath());

        // Trimming strips surrounding whitespace, such as a trailing newline, so the text passed
        // to `AESSifreleme.coz` is only the key.
        String sifreliKey = new String(Files.readAllBytes(keyFile.toPath())).trim();

        String cozulmusVeri;
        try {
            // AESSifreleme şifre çözme hataları için try-catch
            cozulmusVeri = AESSifreleme.coz(sifreliKey);
        } catch (Exception e) {
            // The original cause is dropped, so every decryption failure reaches the caller with
            // this same message.
            throw new Exception("Lisans anahtari gecersiz! (Algoritma Hatasi)");
        }

        // `split` takes a regex, so the pipe is escaped; trailing empty fields are discarded by
        // `split`, which lowers the count.
        String[] parcalar = cozulmusVeri.split("\\|");

        if (parcalar.length < 4) {
            throw new Exception("Lisans icerigi hatali! (Beklenen: TC_VKNO|TARIH|URL|HSM|lisans_tipi|online|\u0130mzatipleri)");
        }

        String unvan = parcalar[0];
        String musteri = parcalar[1];
        String tarihStr = parcalar[2];
        String sunucuUrl = parcalar[3];

        // 0: Kapalı, 1: Açık
        String hsmDurumu = "0";
        // Fields 4 to 7 are optional and default to "0". For "A|B|01.02.2030|U|1" there are five
        // parts, so HSM becomes "1" and the other three stay "0".
        if (parcalar.length > 4) {
            hsmDurumu = parcalar[4].trim();
        }

        String lisans_tipi = "0";
        if (parcalar.length > 5) {
            lisans_tipi = parcalar[5].trim();
        }

        String online = "0";
        if (parcalar.length > 6) {
            online = parcalar[6].trim();
        }

        String Imza_tipi = "0";
        if (parcalar.length > 7) {
            Imza_tipi = parcalar[7].trim();
        }

        if (MotorAyarlari.isDebugModu()) {
            System.out.println("DEBUG -> Lisans HSM Degeri: [" + hsmDurumu + "]");
        }

        DateTimeFormatter trFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        // A date that is not in dd.MM.yyyy form throws a `DateTimeParseException`, which
        // propagates to the caller.
        LocalDate sonTarih = LocalDate.parse(tarihStr, trFmt);

        // `isAfter` makes the license still valid on the expiry day itself and invalid from the
        // next day on.
        if (LocalDate.now().isAfter(sonTarih)) {
            throw new Exception("Lisans süresi dolmuş! Son Tarih: " + tarihStr);
        }

        System.err.println(Localdate + "-[imzalamagitsin-token]:Sistem hazır.");        
        
        // Only the exact string "1" enables a flag; any other value, including "true", leaves it
        // off.
        MotorAyarlari.setHsmModuAktif(hsmDurumu.equals("1"));
        MotorAyarlari.setLisansUnvan(unvan);
        MotorAyarlari.setSistemAktif(true);
        MotorAyarlari.setLisansSahibi(musteri);
        MotorAyarlari.setSunucuUrl(sunucuUrl);
        MotorAyarlari.setLisansTipi(lisans_tipi.equals("1")); 
        MotorAyarlari.setLisansTarih(tarihStr);
        MotorAyarlari.setOnline(online.equals("1"));
        MotorAyarlari.setIMZA_TIPLERI(Imza_tipi);

        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
        String basTarihStr = LocalDateTime.now().format(fmt);
        MotorAyarlari.setStartTarih(basTarihStr);

        // The JSON is read a second time here and parsed only after the license settings above are
        // in place.
        String jsonIcerik = new String(Files.readAllBytes(jsonFile.toPath()));
        BasitJsonParser.jsonParseEt(jsonIcerik);

        
        if (MotorAyarlari.isDebugModu()) {
            System.out.println("Sistem Aktif. Sunucu: " + sunucuUrl);
            System.out.println("Mod: " + (MotorAyarlari.isHsmModuAktif() ? "HSM (Otomatik)" : "Standart (Kart)"));
        }
    }
}
