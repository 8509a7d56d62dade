/*
 * Builds an RSA PKCS#12 file with keytool, points the settings at it and loads it through
 * PfxYukleyici. It then checks the source type, the TCKN taken from SERIALNUMBER and the type
 * label, signs a SHA-256 digest with GuvenliImza and verifies the result against the raw data.
 * Finally it checks that an alias missing from the file is rejected with that alias in the
 * message.
 */
package telraro.cfg.Akillikart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telraro.cfg.ImzalaMotor.GuvenliImza;

class PfxYukleyiciTest {

    /**
     * Static, so the directory is created once for the whole class.
     */
    @TempDir
    static Path klasor;

    @Test
    void pfxKaynagiKartGibiImzalarYanlisAliasReddedilir() throws Exception {
        Path pfx = klasor.resolve("imza.pfx");
        KartDuzenegi.pfxYap(pfx, "imza", "pfxsifre", "22233344455");
        LisansKapisi.gec("22233344455", "", true, false);
        LisansKapisi.pfx(pfx.toString(), "pfxsifre", "imza");

        IslemDurumu kart = PfxYukleyici.yukle();
        assertEquals(IslemDurumu.KaynakTipi.PFX, kart.getKaynakTipi());
        assertEquals("22233344455", kart.getKimlikNo());
        assertEquals("E-Imza (RSA) [PFX]", kart.getKartTipi());

        byte[] veri = "belge".getBytes();
        // Only the digest is handed over, yet SHA256withRSA verifies over the raw data, so the
        // signature must match what that algorithm produces from the same bytes.
        byte[] imza = GuvenliImza.imzala(kart, "pfxsifre", MessageDigest.getInstance("SHA-256").digest(veri));
        Signature dogrula = Signature.getInstance("SHA256withRSA");
        dogrula.initVerify(kart.getSertifika());
        dogrula.update(veri);
        assertTrue(dogrula.verify(imza));

        LisansKapisi.pfx(pfx.toString(), "pfxsifre", "baska");
        // Only the alias changed, so the failure comes from the alias lookup alone.
        Exception e = assertThrows(Exception.class, PfxYukleyici::yukle);
        assertEquals("PFX icinde belirtilen alias yok: baska", e.getMessage());
    }
}
