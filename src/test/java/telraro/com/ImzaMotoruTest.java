/*
 * Checks ImzaMotoru.imzalaHash, which signs a ready SHA-256 digest with the card held in
 * Islemler's selection. sec makes that selection the way the program does, and dogrula verifies
 * the result over the raw VERI. The cases cover an RSA card, an EC card returning a raw 64-byte
 * r||s, an EC PFX whose signature also comes back as raw r||s, a wrong PIN, and a call with no
 * card selected.
 */
package telraro.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.KartDuzenegi;
import telraro.cfg.Akillikart.KartYoneticisi;
import telraro.cfg.Akillikart.LisansKapisi;
import telraro.cfg.Akillikart.PfxYukleyici;

class ImzaMotoruTest {

    /**
     * The tests sign SHA-256(VERI) and the verifiers hash VERI again, so both sides see the same
     * bytes.
     */
    static final byte[] VERI = "imzalanacak belge".getBytes();

    @BeforeAll
    static void kur() throws Exception {
        KartDuzenegi.softHsmKur();
        LisansKapisi.gec(KartDuzenegi.RSA_TCKN, "", true, false);
    }

    /** Kartı programın seçtiği gibi seçer. */
    static IslemDurumu sec(String tckn) {
        IslemDurumu kart = KartYoneticisi.tumKartlariListele().stream()
                .filter(k -> tckn.equals(k.getKimlikNo())).findFirst().get();
        // Slot, hex serial and driver path identify the card the way the program's own selection
        // does.
        Islemler.setSeciliKart(String.valueOf(kart.getSlotID()),
                kart.getSertifika().getSerialNumber().toString(16), kart.getKullanilanDll());
        Islemler.setSeciliKartNesnesi(kart);
        Islemler.setKartHazir(true);
        return kart;
    }

    static boolean dogrula(String algoritma, IslemDurumu kart, byte[] imza) throws Exception {
        Signature s = Signature.getInstance(algoritma);
        s.initVerify(kart.getSertifika());
        s.update(VERI);
        return s.verify(imza);
    }

    @Test
    void rsaKartImzasiDogrulanir() throws Exception {
        IslemDurumu kart = sec(KartDuzenegi.RSA_TCKN);
        byte[] imza = ImzaMotoru.imzalaHash(MessageDigest.getInstance("SHA-256").digest(VERI), KartDuzenegi.PIN);
        assertTrue(dogrula("SHA256withRSA", kart, imza));
    }

    @Test
    void ecKartHamRSImzasiVerir() throws Exception {
        IslemDurumu kart = sec(KartDuzenegi.EC_TCKN);
        // EC_PIN contains a letter that takes two bytes, so this also checks that such a PIN gets
        // through to the token.
        byte[] imza = ImzaMotoru.imzalaHash(MessageDigest.getInstance("SHA-256").digest(VERI), KartDuzenegi.EC_PIN);
        // For P-256, r and s are 32 bytes each, so 64 bytes means raw r||s rather than DER.
        assertEquals(64, imza.length);
        assertTrue(dogrula("SHA256withECDSAinP1363Format", kart, imza));
    }

    @Test
    void ecPfxDerImzasiHamRSBicimineCevrilir(@TempDir Path klasor) throws Exception {
        Path pfx = klasor.resolve("ec.pfx");
        KartDuzenegi.pfxYap(pfx, "muhur", "pfxsifre", "33344455566", "-keyalg", "EC", "-groupname", "secp256r1");
        LisansKapisi.pfx(pfx.toString(), "pfxsifre", "muhur");
        IslemDurumu kart = PfxYukleyici.yukle();
        assertEquals("Mali Muhur (EC) [PFX]", kart.getKartTipi());
        // For a PFX source, setting the card object is enough here; slot, serial and the ready
        // flag stay untouched.
        Islemler.setSeciliKartNesnesi(kart);
        byte[] imza = ImzaMotoru.imzalaHash(MessageDigest.getInstance("SHA-256").digest(VERI), "pfxsifre");
        assertEquals(64, imza.length);
        assertTrue(dogrula("SHA256withECDSAinP1363Format", kart, imza));
    }

    @Test
    void yanlisPinFatalOlurVeTekrarDenenmez() throws Exception {
        sec(KartDuzenegi.RSA_TCKN);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(VERI);
        Exception e = assertThrows(Exception.class, () -> ImzaMotoru.imzalaHash(hash, "0000"));
        // The prefix matches the DUR_FATAL decision and PIN_INCORRECT label that AyarlarTest
        // expects for 0xA0.
        assertTrue(e.getMessage().startsWith("FATAL_PIN_INCORRECT"), e.getMessage());
        // Signing again with the right PIN must succeed, so one wrong attempt leaves the token
        // usable.
        assertTrue(dogrula("SHA256withRSA", Islemler.getSeciliKartNesnesi(), ImzaMotoru.imzalaHash(hash, KartDuzenegi.PIN)));
    }

    @Test
    void kartSecilmemisseHataVerirMesgulBayragiKalkar() {
        Islemler.setSeciliKartNesnesi(null);
        assertThrows(Exception.class, () -> ImzaMotoru.imzalaHash(new byte[32], KartDuzenegi.PIN));
        // Even when imzalaHash throws, the signing-in-progress flag must end up cleared.
        assertFalse(Islemler.isImzaSureciAktif(), "kart takipcisi durdurulmus kalir");
    }
}
