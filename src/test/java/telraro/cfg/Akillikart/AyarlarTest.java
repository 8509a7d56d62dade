/*
 * Checks what LisansKapisi.gec leaves behind after loading lisans/ayarlar.json: the flags it
 * overwrites, the error decisions and labels, the driver folder and library lists and the drivers
 * KartSurucuListesi resolves from them. It also covers the HSM library list and a hand-written
 * rules file. All of this is static state shared with other test classes, so each test is followed
 * by a fresh gec call.
 */
package telraro.cfg.Akillikart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telraro.cfg.Akillikart.HataYoneticisi.Aksiyon;

class AyarlarTest {

    @TempDir
    Path klasor;

    @AfterEach
    void geriYukle() throws Exception {
        // Restores the default licensed state, since the tests turn the system off or load their
        // own rules file.
        LisansKapisi.gec("12345678901", "", true, false);
    }

    @Test
    void gonderilenAyarlarYuklenirVeSurucuListesiKurulur() throws Exception {
        // Both flags are set to true first, so the false assertions below prove gec overwrites
        // them from the file rather than just leaving earlier values.
        MotorAyarlari.setDebugModu(true);
        MotorAyarlari.setPfxTestAktif(true);
        LisansKapisi.gec("12345678901", "", true, false);

        assertFalse(MotorAyarlari.isDebugModu());
        assertFalse(MotorAyarlari.isDebugModuSign());
        assertFalse(MotorAyarlari.isDebugModuApp());
        assertFalse(MotorAyarlari.isPfxTestAktif());
        assertEquals("sertifika.pfx", MotorAyarlari.getPfxTestDosyaYolu());
        assertEquals("1.0.0", MotorAyarlari.getVersiyon_json());

        assertEquals(Aksiyon.DUR_FATAL, HataYoneticisi.kararVer(0xA0));
        assertEquals(Aksiyon.DUR_FATAL, HataYoneticisi.kararVer(0xA4));
        assertEquals(Aksiyon.TEKRAR_DENE, HataYoneticisi.kararVer(0x06));
        // A code absent from every rule list, such as 0x100, is expected to continue under the
        // shipped rules.
        assertEquals(Aksiyon.DEVAM_ET, HataYoneticisi.kararVer(0x100));
        assertEquals("PIN_INCORRECT", HataYoneticisi.hataEtiketi(0xA0));
        assertEquals("PIN_LOCKED", HataYoneticisi.hataEtiketi(0xA4));
        assertEquals("FUNCTION_FAILED", HataYoneticisi.hataEtiketi(0x06));

        assertEquals(Arrays.asList("/usr/lib/softhsm", "/usr/lib", "/usr/local/lib"), MotorAyarlari.AKTIF_KLASOR_LISTESI);
        assertEquals(Arrays.asList("libsofthsm2.so", "libakisp11.so"), MotorAyarlari.AKTIF_DLL_LISTESI);
        // The three folders and two libraries give six combinations, yet only one path is expected
        // in this environment.
        List<String> suruculer = KartSurucuListesi.getSuruculer();
        assertEquals(Arrays.asList("/usr/lib/softhsm/libsofthsm2.so"), suruculer);
    }

    @Test
    void hsmModundaHsmSuruculeriVeKapiKapaliykenSurucuYok() throws Exception {
        LisansKapisi.gec("12345678901", "", true, true);
        assertEquals(Arrays.asList("libsofthsm2.so", "libcs_pkcs11_R3.so"), MotorAyarlari.AKTIF_DLL_LISTESI);

        // With the system inactive, a rescan is expected to list no drivers at all.
        MotorAyarlari.setSistemAktif(false);
        KartSurucuListesi.resetAndRescan();
        assertEquals(0, KartSurucuListesi.getSuruculer().size());
    }

    @Test
    void kararSirasiEtiketlerVeSayiBicimleri() throws Exception {
        Path ayar = klasor.resolve("ayarlar.json");
        Files.write(ayar, ("{\n"
                + "  \"hata_kurallari\": {\n"
                + "    \"FATAL\": [\"0xA0\", \"7\"],   // yorum satiri silinir\n"
                + "    \"RETRY\": [\"0xA0\", \"0x06\", \"7\", \"bozuk\"],\n"
                + "    \"IGNORE\": [\"7\"]\n"
                + "  },\n"
                + "  \"hata_etiketleri\": { \"PIN_INCORRECT\": [\"0xA0\"], \"ONDALIK\": [7, 0X1F] }\n"
                + "}").getBytes());
        HataYoneticisi.ayarlariYukle(ayar.toString());

        // 7 is in FATAL, RETRY and IGNORE but yields DEVAM_ET, and 0xA0 in FATAL and RETRY yields
        // DUR_FATAL, so IGNORE wins over FATAL and FATAL wins over RETRY.
        assertEquals(Aksiyon.DEVAM_ET, HataYoneticisi.kararVer(7));
        assertEquals(Aksiyon.DUR_FATAL, HataYoneticisi.kararVer(0xA0));
        assertEquals(Aksiyon.TEKRAR_DENE, HataYoneticisi.kararVer(6));
        // 0xA4 was DUR_FATAL under the shipped file but is absent here, so loading replaces the
        // earlier rules instead of merging with them.
        assertEquals(Aksiyon.BILINMEYEN, HataYoneticisi.kararVer(0xA4));
        assertEquals("PIN_INCORRECT", HataYoneticisi.hataEtiketi(0xA0));
        assertEquals("ONDALIK", HataYoneticisi.hataEtiketi(7));
        // Label lists take bare numbers as well as strings, and an upper-case 0X prefix is read as
        // hex.
        assertEquals("ONDALIK", HataYoneticisi.hataEtiketi(0x1F));
        // Any code without a label falls back to GENERIC.
        assertEquals("GENERIC", HataYoneticisi.hataEtiketi(0x999));
    }
}
