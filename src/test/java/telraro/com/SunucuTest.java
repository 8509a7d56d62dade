/*
 * Integration tests that run the client code against an ImzaSunucusu process. They cover the
 * version check and settings update, session notices, fetching, signing and uploading with a PFX
 * key, the maintenance pass, refusals, a wrong PIN, and back-off when no server answers. State
 * lives in static Islemler fields and one temporary folder, so kur builds the folder and PFX only
 * once, and durdur stops the queue workers after each test. A connection goes through baglan:
 * license gate with the address, then API_URL_VERSIYON, then the version check; pfxSec then
 * selects the key.
 */
package telraro.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telraro.cfg.Akillikart.HataYoneticisi;
import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.KartDuzenegi;
import telraro.cfg.Akillikart.LisansKapisi;
import telraro.cfg.Akillikart.MotorAyarlari;
import telraro.cfg.Akillikart.PfxYukleyici;

class SunucuTest {

    /**
     * Passed to pfxYap for the test PFX and expected in the server's log lines.
     */
    static final String PFX_TCKN = "22233344455";
    static final String PFX_PIN = "pfxsifre";

    static Path gecici;
    static Path pfx;

    @BeforeAll
    static synchronized void kur() throws Exception {
        Pencere.ac();
        KartDuzenegi.softHsmKur();
        if (gecici != null) return;
        gecici = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "sunucu").toAbsolutePath();
        pfx = gecici.resolve("imza.pfx");
        KartDuzenegi.pfxYap(pfx, "imza", PFX_PIN, PFX_TCKN);
    }

    @AfterEach
    void durdur() throws Exception {
        KuyrukYonetimi.StopFlushAll();
        Thread.sleep(300);
    }

    /** Lisans kapısının arkasından, pencerenin yaptığı gibi sunucu adresini öğrenir. */
    static String baglan(SunucuSureci s) throws Exception {
        LisansKapisi.gec("1234567890", s.adres, true, false);
        Islemler.API_URL_VERSIYON = MotorAyarlari.getSunucuUrl();
        // The tests expect "1" when the server publishes the same version and "0" when it
        // publishes a newer one.
        return Islemler.versiyonKontrolRetry(1, 3000);
    }

    /** PFX kaynağını pencerenin PFX test modunun seçtiği gibi seçer. */
    static IslemDurumu pfxSec() throws Exception {
        LisansKapisi.pfx(pfx.toString(), PFX_PIN, "imza");
        IslemDurumu kart = PfxYukleyici.yukle();
        Islemler.setSeciliKart("PFX", kart.getSertifika().getSerialNumber().toString(16), "PFX:" + pfx);
        Islemler.setSeciliKartNesnesi(kart);
        Islemler.setKartHazir(true);
        Islemler.BELLEK_PIN = PFX_PIN;
        // With "0", ImzaSunucusu.yukle keeps no PIN, so its later /belgeal answers report
        // uzak_imza 0.
        Islemler.pin_sunucuya_kaydet = "0";
        return kart;
    }

    static Path belgeKlasoru(String ad, int adet) throws Exception {
        // Reuses an existing folder and overwrites belge files of the same name. Any .imza files
        // already there stay, and the server does not hand out a document that has one.
        Path k = Files.createDirectories(gecici.resolve(ad));
        for (int i = 1; i <= adet; i++) Files.write(k.resolve("belge" + i + ".xml"), ("<belge no=\"" + i + "\"/>").getBytes());
        return k;
    }

    static void bekle(BooleanSupplier kosul, long ms, String neden) throws Exception {
        long son = System.currentTimeMillis() + ms;
        while (!kosul.getAsBoolean()) {
            if (System.currentTimeMillis() > son) throw new AssertionError(neden);
            Thread.sleep(100);
        }
    }

    @Test
    void versiyonSorgusuVeOturumBildirimi() throws Exception {
        try (SunucuSureci s = new SunucuSureci(belgeKlasoru("bos", 0))) {
            assertEquals("1", baglan(s));
            assertEquals(s.adres, Islemler.API_URL);
            assertEquals(500, Islemler.API_pooling_time);
            CountDownLatch basladi = new CountDownLatch(1);
            AnaEkranUI.OnlineGate.waitUntilOnlineThenStart(basladi::countDown);
            assertTrue(basladi.await(15, TimeUnit.SECONDS), "OnlineGate baslatmadi");

            pfxSec();
            ApiMethodlari.OturumOlduBildir("Kapat");
            // A Data 2 notice: the server prints veritipi, tcno and client_id, which this wait
            // matches.
            s.bekle("veritipi=Kapat tcno=" + PFX_TCKN + " client_id=" + Islemler.CLIENT_INSTANCE_ID, 5000);
        }

        Path yerel = gecici.resolve("ayarlar.json");
        Files.copy(Paths.get(LisansKapisi.AYARLAR), yerel);
        // The remote copy differs only in that every quoted "1.0.0" becomes "1.0.1" and PIN_LOCKED
        // is renamed. This lets the assertions below tell which file was loaded.
        String yeni = new String(Files.readAllBytes(yerel)).replace("\"1.0.0\"", "\"1.0.1\"").replace("PIN_LOCKED", "KART_KILITLI");
        Path uzak = Files.write(gecici.resolve("uzak.json"), yeni.getBytes());
        try (SunucuSureci s = new SunucuSureci(belgeKlasoru("bos", 0), "--versiyon", "1.0.1", "--ayarlar", uzak.toString())) {
            LisansKapisi.gec("1234567890", s.adres, true, false);
            // Loading the temporary copy makes the update rewrite it instead of the project's
            // settings file. The assertion after the check compares the two files.
            HataYoneticisi.ayarlariYukle(yerel.toString());
            Islemler.API_URL_VERSIYON = MotorAyarlari.getSunucuUrl();
            assertEquals("0", Islemler.versiyonKontrolRetry(1, 3000));
            assertEquals(yeni, new String(Files.readAllBytes(yerel)));
            assertEquals("1.0.1", MotorAyarlari.getVersiyon_json());
            // The renamed label for this code shows the downloaded settings were loaded, not just
            // written to disk.
            assertEquals("KART_KILITLI", HataYoneticisi.hataEtiketi(0xA4));
        } finally {
            HataYoneticisi.ayarlariYukle(LisansKapisi.AYARLAR);
        }
    }

    @Test
    void belgelerAlinirImzalanirGonderilir() throws Exception {
        Path klasor = belgeKlasoru("belgeler", 3);
        // SHA-256'sı 0D 0A ile biter: çok parçalı yanıtta gövdenin kendi baytları sıyrılmamalı.
        Files.write(klasor.resolve("belge4.xml"), "<belge no=\"45201\"/>".getBytes());
        try (SunucuSureci s = new SunucuSureci(klasor)) {
            assertEquals("1", baglan(s));
            pfxSec();
            // The counter is static and carries over from earlier tests, so only the increase is
            // checked.
            int once = Islemler.toplamimzamiz;
            OtomasyonMerkezi.onHazirHersey();
            for (int i = 1; i <= 4; i++) s.bekle("imzalandi belge" + i + ".xml tcno=" + PFX_TCKN, 20000);
            bekle(() -> Islemler.toplamimzamiz - once == 4, 5000, "sayac: " + (Islemler.toplamimzamiz - once));
            // The server writes <name>.imza only for a signature that verifies.
            assertTrue(Files.exists(klasor.resolve("belge1.xml.imza")));
        }
    }

    @Test
    void bakimGonderilmektekiImzaliBelgeyiSilmez() throws Exception {
        // bakimIsleminiBaslat is private, so it is reached by reflection and invoked as static
        // with a null target.
        Method bakim = KuyrukYonetimi.class.getDeclaredMethod("bakimIsleminiBaslat");
        bakim.setAccessible(true);
        // Bir gönderici 7 numarayı kuyruktan almış, gönderiyor: belge yalnızca imzalılar tablosunda.
        Islemler.belgeImzalilar.put(7, new Islemler.BelgeData(null, "1", "belge7.xml", new byte[256], "7", "",
                0L, 0L, "1", "0", "7", 0, "", ""));
        // Runs on its own thread so the test can inspect the table after 2 s whether or not
        // maintenance has returned. The later 10 s join then requires it to end once entry 7 is
        // gone.
        Thread t = new Thread(() -> {
            try { bakim.invoke(null); } catch (Exception e) { throw new RuntimeException(e); }
        });
        t.start();
        t.join(2000);
        assertTrue(Islemler.belgeImzalilar.containsKey(7), "gonderilmekte olan belge silindi");
        Islemler.belgeImzalilar.remove(7);
        t.join(10000);
        assertFalse(t.isAlive(), "bakim bitmedi");
    }

    @Test
    void izinsizVeKayitsizKullaniciIscileriDurdurur() throws Exception {
        // Each row holds a server option, the TCKN it lists, and the veritipi the client must
        // report. --izinsiz lists the PFX user, giving state 102; --kayitli lists another number,
        // so the PFX user gets 101.
        String[][] durumlar = { { "--izinsiz", PFX_TCKN, "YETKI_KAPALI" }, { "--kayitli", "99999999999", "KULLANICI_KAYITLI_DEGIL" } };
        for (String[] d : durumlar) {
            try (SunucuSureci s = new SunucuSureci(belgeKlasoru("durum", 1), d[0], d[1])) {
                assertEquals("1", baglan(s));
                pfxSec();
                OtomasyonMerkezi.onHazirHersey();
                s.bekle("veritipi=" + d[2] + " tcno=" + PFX_TCKN, 10000);
                // Both worker flags must turn false after the refusal.
                bekle(() -> !Islemler.getiriciWorkerCalissin && !Islemler.imzaciWorkerCalissin, 5000, d[2] + ": isciler durmadi");
            }
        }
    }

    @Test
    void yanlisPinIscileriYenidenBaslatirSunucuyaBildirir() throws Exception {
        try (SunucuSureci s = new SunucuSureci(belgeKlasoru("pin", 1))) {
            assertEquals("1", baglan(s));
            ImzaMotoruTest.sec(KartDuzenegi.RSA_TCKN);
            Islemler.BELLEK_PIN = "0000";
            OtomasyonMerkezi.onHazirHersey();
            s.bekle("veritipi=Pinkodu tcno=" + KartDuzenegi.RSA_TCKN, 15000);
            // Unlike a refusal, a wrong PIN leaves both worker pools running.
            assertTrue(Islemler.getiriciWorkerCalissin && !Islemler.getiriciThreadListesi.isEmpty());
            assertTrue(Islemler.imzaciWorkerCalissin && !Islemler.imzaciThreadListesi.isEmpty());
            // The server prints imzalandi only for a verified signature, so no such line may
            // appear.
            assertFalse(s.satirlar.stream().anyMatch(x -> x.startsWith("imzalandi")));
        }
    }

    @Test
    void sunucuKapaliysaCevrimdisiVeGeriCekilme() throws Exception {
        LisansKapisi.gec("1234567890", "", true, false);
        pfxSec();
        // A port that was just freed and has no listener, so the request cannot connect.
        String adres = "http://127.0.0.1:" + SunucuSureci.bosPort();
        try {
            long once = System.currentTimeMillis();
            ApiMethodlari.BelgeleriApiIleCokluAl(adres);
            assertFalse(Islemler.apiOnline);
            assertEquals(1, Islemler.apiFailCount);
            assertTrue(Islemler.apiNextTryMs > once);
            ApiMethodlari.BelgeleriApiIleCokluAl(adres);
            // The second call falls inside the back-off window set by the first, so it sends
            // nothing.
            assertEquals(1, Islemler.apiFailCount, "geri cekilme suresince istek atilmaz");
        } finally {
            // These fields are static; resetting them keeps later tests online.
            Islemler.apiOnline = true;
            Islemler.apiFailCount = 0;
            Islemler.apiNextTryMs = 0;
        }
    }
}
