/*
 * Drives the real main window against the SoftHSM cards and a test server. The tests cover: the
 * card tracker selecting the RSA card, showing its certificate and being cleared by a CARD_REMOVED
 * reset; an offline license rejecting a card with another TCKN; the server-stored PIN button and
 * its cancel flow; and Izinlerial adding the API address to exception.sites without touching
 * deployment.properties. temizle runs before and after each test to stop the tracker, point the
 * API at a new port, reset the automation and restore the API health fields.
 */
package telraro.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.KartDuzenegi;
import telraro.cfg.Akillikart.LisansKapisi;

class PencereTest {

    static AnaEkranUI pencere;

    @BeforeAll
    static void kur() throws Exception {
        pencere = Pencere.ac();
        SunucuTest.kur();
    }

    @BeforeEach
    @AfterEach
    void temizle() throws Exception {
        // The tracker is stopped first so it cannot select a card while the reset runs.
        KartTakipci.Durdur();
        // A port from SunucuSureci.bosPort, so no earlier test's server address stays in use.
        Islemler.API_URL = "http://127.0.0.1:" + SunucuSureci.bosPort();
        OtomasyonMerkezi.resetVeBasaDon("TEST");
        // The pause lets work started by the reset run before the API fields below are set back.
        Thread.sleep(300);
        Islemler.apiOnline = true;
        Islemler.apiFailCount = 0;
        // Online flag, failure count and next-try time are all cleared, so an earlier test's API
        // failures cannot hold back calls.
        Islemler.apiNextTryMs = 0;
    }

    /** Birden çok kart varken programın sorduğu diyalogda RSA kartı seçer. */
    static void rsaKartiSec() throws Exception {
        // Two signing cards exist (rsa and ec), so the program asks which one to use; the wait
        // allows up to 20 seconds.
        Pencere.yanitla("Kart Seçimi", d -> {
            JComboBox<?> combo = Pencere.bul(d, JComboBox.class);
            for (int i = 0; i < combo.getItemCount(); i++) {
                // Items are matched by their text containing the RSA TCKN.
                if (combo.getItemAt(i).toString().contains(KartDuzenegi.RSA_TCKN)) combo.setSelectedIndex(i);
            }
        }, 20000);
    }

    @Test
    void kartTakipcisiKartiSecerGosterirSifirlamaTemizler() throws Exception {
        LisansKapisi.gec(KartDuzenegi.RSA_TCKN, "", true, false);
        KartTakipci.Baslat(pencere);
        rsaKartiSec();
        SunucuTest.bekle(() -> Islemler.isKartHazir() && Islemler.seciliKartVar(), 10000, "kart secilmedi");
        IslemDurumu kart = Islemler.getSeciliKartNesnesi();
        assertEquals(KartDuzenegi.RSA_TCKN, kart.getKimlikNo());
        // Selecting a card is expected to start the getter, signer and sender worker threads.
        SunucuTest.bekle(() -> !Islemler.getiriciThreadListesi.isEmpty() && !Islemler.imzaciThreadListesi.isEmpty()
                && !Islemler.gondericiThreadListesi.isEmpty(), 5000, "isciler baslamadi");
        // Pending EDT updates are flushed before the labels are read.
        Pencere.bosalt();
        assertEquals("Ali Veli", AnaEkranUI.lblCertSahip.getText());
        assertEquals(KartDuzenegi.RSA_TCKN, AnaEkranUI.lblCertVknTckn.getText());
        assertEquals(kart.getSertifika().getSerialNumber().toString(16).toUpperCase(), AnaEkranUI.lblCertSeri.getText());

        KartTakipci.Durdur();
        // A non-empty PIN is set so the check below shows that the reset clears it.
        Islemler.BELLEK_PIN = KartDuzenegi.PIN;
        OtomasyonMerkezi.resetVeBasaDon("CARD_REMOVED");
        Pencere.bosalt();
        assertFalse(Islemler.isKartHazir() || Islemler.seciliKartVar());
        assertNull(Islemler.getSeciliKartNesnesi());
        assertEquals("", Islemler.BELLEK_PIN);
        assertEquals("-", AnaEkranUI.lblCertSahip.getText());
        assertEquals("-", AnaEkranUI.lblCertVknTckn.getText());
    }

    @Test
    void cevrimdisiLisanstaOlmayanKartReddedilir() throws Exception {
        // Offline license owned by a TCKN that matches neither card, so picking the RSA card must
        // be rejected.
        LisansKapisi.gec("99999999999", "", false, false);
        KartTakipci.Baslat(pencere);
        rsaKartiSec();
        SunucuTest.bekle(() -> "Lisanssız Kart".equals(AnaEkranUI.lblBaglantiDurum.getText()), 10000,
                "ret yazilmadi: " + AnaEkranUI.lblBaglantiDurum.getText());
        assertFalse(Islemler.isKartHazir());
        assertNull(Islemler.getSeciliKartNesnesi());
    }

    @Test
    void sunucudaTutulanPinDugmesiGorunurIptalleGizlenir() throws Exception {
        try (SunucuSureci s = new SunucuSureci(SunucuTest.belgeKlasoru("uzakpin", 2), "--pooling", "3000")) {
            assertEquals("1", SunucuTest.baglan(s));
            SunucuTest.pfxSec();
            // Emptying the stored PIN makes onHazirHersey ask for it in the PIN Girişi dialog.
            Islemler.BELLEK_PIN = "";
            OtomasyonMerkezi.onHazirHersey();
            Pencere.yanitla("PIN Girişi", d -> {
                Pencere.bul(d, JPasswordField.class).setText(SunucuTest.PFX_PIN);
                // With the box ticked, the test then expects the Pin Kayitli button to appear.
                Pencere.bul(d, JCheckBox.class).setSelected(true);
            }, 15000);
            SunucuTest.bekle(() -> AnaEkranUI.btnPinDurumu.isVisible(), 15000, "Pin Kayitli dugmesi gorunmedi");

            // invokeLater, not invokeAndWait: the click opens a modal dialog, and waiting on it
            // would block this thread before yanitla could answer.
            SwingUtilities.invokeLater(() -> AnaEkranUI.btnPinDurumu.doClick());
            // Three dialogs follow in order: confirm, enter the PIN again, then the information
            // message.
            Pencere.yanitla("Onay", d -> { }, 5000);
            Pencere.yanitla("İptal için PIN'i tekrar girin:", d -> Pencere.bul(d, JPasswordField.class).setText(SunucuTest.PFX_PIN), 5000);
            Pencere.yanitla("Bilgi", d -> { }, 5000);
            // The server must log a PIN_IPTAL record for the PFX TCKN.
            s.bekle("veritipi=PIN_IPTAL tcno=" + SunucuTest.PFX_TCKN, 5000);
            assertEquals("", Islemler.BELLEK_PIN);
            Pencere.bosalt();
            SwingUtilities.invokeAndWait(() -> {
                JButton b = AnaEkranUI.btnPinDurumu;
                // A hover in and out is sent before the text is read, so the assertion sees the
                // text left once the mouse leaves.
                b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 1, 1, 0, false));
                b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 1, 1, 0, false));
            });
            assertTrue(AnaEkranUI.btnPinDurumu.getText().contains("Pin İptal Edildi"), AnaEkranUI.btnPinDurumu.getText());
            // After the cancel the button is expected to hide within ten seconds.
            SunucuTest.bekle(() -> !AnaEkranUI.btnPinDurumu.isVisible(), 10000, "dugme gizlenmedi");
        }
    }

    @Test
    void izinlerSunucuAdresleriniEklerJavaGuvenlikAyarinaDokunmaz(@TempDir Path ev) throws Exception {
        // Builds the Deployment/security folder under a temporary user.dir, with a
        // deployment.properties file beside it holding a known line.
        Path guvenlik = Files.createDirectories(ev.resolve("Library/Application Support/Oracle/Java/Deployment/security"));
        Path ayar = Files.write(guvenlik.resolveSibling("deployment.properties"), "deployment.security.mixcode=ENABLE\n".getBytes());
        String eskiDizin = System.getProperty("user.dir");
        try {
            System.setProperty("user.dir", ev.toString());
            Islemler.Izinlerial();
        } finally {
            // user.dir is restored even if Izinlerial throws, since later tests rely on the real
            // working directory.
            System.setProperty("user.dir", eskiDizin);
        }
        // API_URL here is the local address temizle set before this test.
        assertTrue(Files.readAllLines(guvenlik.resolve("exception.sites")).contains(Islemler.API_URL));
        // The existing Java deployment setting must be left byte for byte as it was.
        assertEquals("deployment.security.mixcode=ENABLE\n", Files.readString(ayar));
    }
}
