/*
 * Against the SoftHSM tokens of KartDuzenegi, checks what KartYoneticisi lists for each signing
 * certificate, how tokenVarMi answers for a real slot, an empty slot and a library that cannot
 * load, and what HsmYoneticisi returns for a working and a missing library.
 */
package telraro.cfg.Akillikart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KartYoneticisiTest {

    @BeforeAll
    static void kur() throws Exception {
        KartDuzenegi.softHsmKur();
        LisansKapisi.gec(KartDuzenegi.RSA_TCKN, "", true, false);
    }

    @Test
    void imzaSertifikalariListelenirSifrelemeAtlanir() {
        List<IslemDurumu> kartlar = KartYoneticisi.tumKartlariListele();
        // Three certificates exist (rsa 01, rsa 02, ec 01); leaving out the encryption certificate
        // rsa 02 gives two.
        assertEquals(2, kartlar.size(), "her imza sertifikasi bir kez; sifreleme sertifikasi yok");

        IslemDurumu rsa = kartlar.stream().filter(k -> KartDuzenegi.RSA_TCKN.equals(k.getKimlikNo())).findFirst().get();
        assertEquals("Ali Veli", rsa.getAdSoyad());
        assertEquals("E-İmza (RSA)", rsa.getKartTipi());
        assertEquals(KartDuzenegi.SURUCU, rsa.getKullanilanDll());
        assertEquals(IslemDurumu.DurumKodu.BASARILI, rsa.getDurum());
        IslemDurumu ec = kartlar.stream().filter(k -> KartDuzenegi.EC_TCKN.equals(k.getKimlikNo())).findFirst().get();
        assertEquals("Mali Mühür (EC)", ec.getKartTipi());

        assertTrue(KartYoneticisi.tokenVarMi(rsa));
        // The slot after the RSA token's slot holds no token.
        assertFalse(KartYoneticisi.tokenVarMi(KartDuzenegi.SURUCU, rsa.getSlotID() + 1));
        assertFalse(KartYoneticisi.tokenVarMi("/yok/libyok.so", rsa.getSlotID()));
    }

    @Test
    void hsmTaramasiSertifikalariBulurYuklenmeyenSurucuBosDoner() {
        List<IslemDurumu> hsm = HsmYoneticisi.hsmSertifikalariniGetir(KartDuzenegi.SURUCU);
        assertEquals(2, hsm.size());
        assertTrue(hsm.stream().allMatch(k -> "HSM / KURUMSAL".equals(k.getKartTipi())));
        assertTrue(hsm.stream().anyMatch(k -> KartDuzenegi.RSA_TCKN.equals(k.getKimlikNo())
                && "Ali Veli".equals(k.getAdSoyad())));

        // A library that cannot be loaded yields an empty list instead of an exception.
        assertTrue(HsmYoneticisi.hsmSertifikalariniGetir("/yok/libyok.so").isEmpty());
    }
}
