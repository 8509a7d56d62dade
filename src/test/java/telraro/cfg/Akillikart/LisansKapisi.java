/*
 * gec loads the error rules, sets the license fields, parses the same JSON for the remaining
 * settings and rescans drivers last; pfx only sets the three PKCS#12 fields.
 */
package telraro.cfg.Akillikart;

import java.io.File;
import java.nio.file.Files;

/**
 * Testler lisans kapısının arkasından başlar: SistemBaslatici.baslat'ın geçerli bir lisansla
 * bırakacağı durumu MotorAyarlari'nin paket içi setter'larıyla kurar, ayarları yükler.
 */
public final class LisansKapisi {

    /**
     * Resolved against the working directory, so the tests have to run from the project root.
     */
    public static final String AYARLAR = new File("lisans/ayarlar.json").getAbsolutePath();

    public static void gec(String lisansSahibi, String sunucuUrl, boolean online, boolean hsm) throws Exception {
        HataYoneticisi.ayarlariYukle(AYARLAR);
        MotorAyarlari.setHsmModuAktif(hsm);
        MotorAyarlari.setLisansUnvan("Test Unvan");
        MotorAyarlari.setSistemAktif(true);
        MotorAyarlari.setLisansSahibi(lisansSahibi);
        MotorAyarlari.setSunucuUrl(sunucuUrl);
        MotorAyarlari.setLisansTipi(false);
        MotorAyarlari.setLisansTarih("31.12.2099");
        MotorAyarlari.setOnline(online);
        MotorAyarlari.setIMZA_TIPLERI("0");
        MotorAyarlari.setStartTarih("01.01.2026 00:00");
        // Runs after the setters, so values from the JSON win over anything set earlier, as
        // AyarlarTest checks for the debug and PFX flags.
        BasitJsonParser.jsonParseEt(new String(Files.readAllBytes(new File(AYARLAR).toPath())));
        // The rescan comes last so it sees the HSM flag and the active system state set above.
        KartSurucuListesi.resetAndRescan();
    }

    /** ayarlar.json -> pfx_test alanlarının bir PKCS#12 dosyasını göstermesi. */
    public static void pfx(String dosyaYolu, String pin, String alias) {
        MotorAyarlari.setPfxTestDosyaYolu(dosyaYolu);
        MotorAyarlari.setPfxTestPin(pin);
        MotorAyarlari.setPfxTestAlias(alias);
    }
}
