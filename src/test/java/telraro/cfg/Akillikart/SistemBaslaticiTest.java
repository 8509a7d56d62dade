/*
 * Checks that SistemBaslatici.baslat refuses to start when ayarlar.json or lisans.key is missing,
 * or when the key cannot be decrypted, and that AESSifreleme.coz and KartYoneticisi.PinCoz reject
 * malformed input by throwing.
 */
package telraro.cfg.Akillikart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SistemBaslaticiTest {

    @TempDir
    Path klasor;

    @Test
    void ayarVeyaAnahtarDosyasiEksikseBaslamaz() throws Exception {
        Exception e = assertThrows(Exception.class, () -> SistemBaslatici.baslat(klasor.toString()));
        assertEquals("Lisans veya ayar dosyalari eksik!", e.getMessage());

        // ayarlar.json alone is still not enough: without lisans.key the same message comes back.
        Files.copy(Paths.get(LisansKapisi.AYARLAR), klasor.resolve("ayarlar.json"));
        e = assertThrows(Exception.class, () -> SistemBaslatici.baslat(klasor.toString()));
        assertEquals("Lisans veya ayar dosyalari eksik!", e.getMessage());
    }

    @Test
    void cozulemeyenAnahtarReddedilir() throws Exception {
        // Set to false first, so the check at the end shows the rejected key did not switch the
        // system on.
        MotorAyarlari.setSistemAktif(false);
        Files.copy(Paths.get(LisansKapisi.AYARLAR), klasor.resolve("ayarlar.json"));
        Files.write(klasor.resolve("lisans.key"), "gecersiz-anahtar".getBytes());

        Exception e = assertThrows(Exception.class, () -> SistemBaslatici.baslat(klasor.toString()));
        assertEquals("Lisans anahtari gecersiz! (Algoritma Hatasi)", e.getMessage());
        assertFalse(MotorAyarlari.isSistemAktif());
    }

    @Test
    void sifreliDegerlerYalnizcaReddedilir() {
        // Empty, too short, odd-length and single-character inputs must each throw.
        for (String girdi : new String[] { "", "abc", "3QUJDREVG", "0" }) {
            assertThrows(Exception.class, () -> AESSifreleme.coz(girdi), girdi);
        }
        Exception e = assertThrows(Exception.class, () -> KartYoneticisi.PinCoz("9bm90LWEtcGlu"));
        // PinCoz fails with the same message as a bad license key.
        assertEquals("Lisans anahtari gecersiz! (Algoritma Hatasi)", e.getMessage());
    }
}
