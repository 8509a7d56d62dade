/*
 * Ties smart-card events to the document queues and the UI. When a card is ready, onKartHazirRec
 * signs a prescription XML file from the working directory through ReceteImzalayici and writes the
 * signed copy to disk. onHazirHersey restarts getter, signer and sender worker threads up to their
 * configured counts. Card removal goes through resetVeBasaDon, which sends a session notice, stops
 * and empties the queues, clears shared state in Islemler and resets the screen. Two static
 * AtomicBoolean guards keep a test signature or a reset from running twice at once, and the reset
 * also clears the test guard.
 */
package telraro.com;

import telraro.cfg.Akillikart.IslemDurumu;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

public class OtomasyonMerkezi {

    // Atomic bayrakları kullanılarak işlemin bitmeden tekrar başlaması engellenir.
    private static final AtomicBoolean testBasladi = new AtomicBoolean(false);
    /**
     * Guards resetVeBasaDon. A reset that arrives while another is running is dropped, not queued.
     */
    private static final AtomicBoolean resetCalisiyor = new AtomicBoolean(false);

    /* ============================================================
       1) TEST İMZA SÜRECİ: KART HAZIR OLDUĞUNDA
       ============================================================ */
    public static void onKartHazirRec() {
        // This check comes before the guard, so with no selected card the guard is never taken.
        if (!Islemler.seciliKartVar())
            return;

        // Only the caller that flips false to true goes on. Concurrent or repeated calls return
        // silently until the finally block clears the flag.
        if (!testBasladi.compareAndSet(false, true))
            return;

        Islemler.yazIslem("Test imza başlatılıyor...", "mavi");

        try {
            // "Aktif İmza Süreci" bayrağını kaldırıyoruz
            Islemler.setImzaSureciAktif(true);

            // Hafızadaki seçili kart nesnesini alıyoruz
            IslemDurumu adayKart = hafizadakiSeciliKartiOlustur();

            // A fixed PIN string is passed unchanged to the signer, and no prompt is shown.
            String pin = "PIN_PLACEHOLDER"; // Test imzası için sabit PIN

            // A missing card, certificate or input file, or a signer failure, all end in the catch
            // below as one critical error message.
            testReceteImzalaDiskten(adayKart, pin);

            SwingUtilities.invokeLater(() -> {
                Islemler.yazIslem("Test imza OK", "yesil");
                Islemler.yazKuyruk("Dosya diske yazıldı.", "yesil");
            });

        } catch (Throwable ex) {
            // The message is read here because the lambda runs later on the Swing thread. A null
            // message is shown as "null".
            String hataMesaji = ex.getMessage();
            ex.printStackTrace();
            SwingUtilities.invokeLater(() -> {
                Islemler.yazIslem("KRİTİK HATA: " + hataMesaji, "kirmizi");
                Islemler.yazKuyruk("İşlem Başarısız!", "kirmizi");
            });
        } finally {
            // Bayraklar sıfırlanır
            Islemler.setImzaSureciAktif(false);

            // Clearing the flag in finally lets a later ready event start a new test, even after
            // an Error.
            testBasladi.set(false);
            Islemler.log("İmza süreci sonlandı, kilitler açıldı.", 1);
        }
    }

    /*
     * Hafızadaki seçili kartı döndürür; kart ya da sertifikası yoksa hata fırlatır.
     */
    private static IslemDurumu hafizadakiSeciliKartiOlustur() throws Exception {
        // Both checks run before any file I/O. A failure therefore reaches the caller's catch with
        // a readable message instead of failing inside the signer.
        IslemDurumu kart = Islemler.getSeciliKartNesnesi();

        if (kart == null) {
            throw new Exception("Hafızada kart yok! Lütfen kartı çıkarıp tekrar takın.");
        }

        if (kart.getSertifika() == null) {
            throw new Exception("Kart bulundu ama Sertifika okunamamış (NULL)!");
        }

        return kart;
    }

    private static void testReceteImzalaDiskten(IslemDurumu aktifKart, String pin) throws Exception {
        // Paths depend on the process working directory. If it is /app, the code reads
        // /app/Imzalanacak/erecete.xml and writes /app/Imzali/imzalirecete.xml.
        Path base = Paths.get(System.getProperty("user.dir"));
        Path in = base.resolve("Imzalanacak").resolve("erecete.xml");
        Path out = base.resolve("Imzali").resolve("imzalirecete.xml");

        if (!Files.exists(in))
            throw new Exception("Dosya bulunamadı: " + in.toString());

        // Only the output folder is created, and nothing happens if it already exists. A missing
        // input has already thrown above.
        Files.createDirectories(out.getParent());

        // The whole file is loaded into memory and decoded as UTF-8 before signing.
        String hamXml = new String(Files.readAllBytes(in), StandardCharsets.UTF_8);

        Islemler.yazIslem("Reçete XML okunuyor ve imzalanıyor...", "siyah");

        // Doğrudan metot çağırıyoruz
        String imzaliXml = ReceteImzalayici.imzalaVePaketle(aktifKart, pin, hamXml);

        // Files.write with no options creates or truncates the file, so each run overwrites the
        // previous signed output.
        Files.write(out, imzaliXml.getBytes(StandardCharsets.UTF_8));
        Islemler.log("Dosya kaydedildi: " + out.toString(), 1);
    }

    /* ============================================================
       2) KUYRUK SÜREKLİLİĞİ: EKSİK WORKER'LARI YENİDEN BAŞLAT
       ============================================================ */
    public static void onHazirHersey() {

        // Yaşayan işçileri saymak için geçici liste
        List<Thread> aktifler;

        // --- GETİRİCİ KONTROLÜ ---
        if (Islemler.getirilecekKuyrukCalistir) {
            // Null entries and finished threads are skipped, and the list itself is not pruned.
            // For example, a target of 4 with 3 live threads starts 1 new worker. A surplus of
            // live threads starts nothing.
            aktifler = new ArrayList<>();
            for (Thread t : Islemler.getiriciThreadListesi) {
                if (t != null && t.isAlive())
                    aktifler.add(t);
            }
            // Eğer yaşayan sayısı hedeflenenden azsa, eksik kadarını ateşle
            if (aktifler.size() < Islemler.GetiriciWorker) {
                Islemler.log("Eksik getirici worker var, yeniden başlatılıyor...", 1);
                KuyrukYonetimi.BaslatGetiriciWorkerCalisan(Islemler.GetiriciWorker - aktifler.size());
            }
        }

        // --- İMZALAYICI KONTROLÜ ---
        if (Islemler.ImzalayiciKuyrukCalistir) {
            // Same count-and-top-up rule, applied to the signer pool and its own target.
            aktifler = new ArrayList<>();
            for (Thread t : Islemler.imzaciThreadListesi) {
                if (t != null && t.isAlive())
                    aktifler.add(t);
            }
            if (aktifler.size() < Islemler.ImzalayiciWorker) {
                Islemler.log("Eksik İmzalayıcı worker var, yeniden başlatılıyor...", 1);
                KuyrukYonetimi.BaslatImzaciWorkerCalisan(Islemler.ImzalayiciWorker - aktifler.size());
            }
        }

        // --- GÖNDERİCİ KONTROLÜ ---
        if (Islemler.gondericiKuyrukCalistir) {
            // Same rule again for the sender pool. Each pool is checked only while its run flag is
            // set.
            aktifler = new ArrayList<>();
            for (Thread t : Islemler.gondericiThreadListesi) {
                if (t != null && t.isAlive())
                    aktifler.add(t);
            }
            if (aktifler.size() < Islemler.GondericiWorker) {
                Islemler.log("Eksik Gönderici worker var, yeniden başlatılıyor...", 1);
                KuyrukYonetimi.BaslatGondericiWorkerCalisan(Islemler.GondericiWorker - aktifler.size());
            }
        }
    }

    /* ============================================================
       3) KART GİDİNCE: OTURUM BİLDİR + KUYRUKLARI DURDUR + SIFIRLA
       ============================================================ */
    public static void resetVeBasaDon(String reason) {
        // The lost compareAndSet means another reset is already tearing down, so this one returns
        // at once.
        if (!resetCalisiyor.compareAndSet(false, true))
            return;
        try {
            // Oturum bildirimini gönderir; hata olursa yok sayılır
            try {
                // A failed notice is swallowed so the local teardown always proceeds.
                ApiMethodlari.OturumOlduBildir(reason);
            } catch (Throwable ignored) {
            }

            // Getirici worker'ları durdur, kuyrukları boşalt
            stopFlushAllQueues();
            // bellek + geçici değişkenler reset
            resetIslemlerState();

            // The UI reset is only queued here. invokeLater returns at once, so the guard is
            // usually released before the screen changes.
            SwingUtilities.invokeLater(() -> {
                try {
                    // Sertifika bilgilerini sıfırla
                    AnaEkranUI.SertifikaGoster("-", "-", "-", "-", "-", "-", "-", "-");

                } catch (Throwable ignored) {
                }

                Islemler.yazIslem("Akıllı kart bekleniyor.", "kirmizi");
                Islemler.yazDurum("Kart Çıkarıldı", "mavi");
            });
        } finally {
            // Released in finally, so a thrown step cannot block every later reset.
            resetCalisiyor.set(false);
        }
    }

    /*
     * Kart çıkarıldığında anında sıfırlama yapar.
     */
    public static void onKartGitti() {
        // Every card removal reports the same fixed reason string.
        resetVeBasaDon("CARD_REMOVED");
    }

    /**
     * Card arrival only posts a message; signing starts in onKartHazirRec.
     */
    public static void onKartGeldi() {
        SwingUtilities.invokeLater(() -> {
            Islemler.yazIslem("Kart algılandı", "yesil");
        });
    }

    /* ============================================================
       4) STOP/FLUSH/RESET HELPERLARI
       ============================================================ */
    private static void stopFlushAllQueues() {
        // Each step has its own try, so one failure does not skip the rest. Only getter workers
        // are stopped explicitly here.
        try {
            KuyrukYonetimi.DurdurGetiriciWorkerlar();
        } catch (Throwable ignored) {
        }
        try {
            // Unlike the other steps, a failure here is printed rather than silently ignored.
            Islemler.Pin_butonGosterGizle(0, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (Islemler.getirilecekKuyruk != null)
                Islemler.getirilecekKuyruk.clear();
        } catch (Throwable ignored) {
        }
        try {
            if (Islemler.imzalanacakKuyruk != null)
                Islemler.imzalanacakKuyruk.clear();
        } catch (Throwable ignored) {
        }
        try {
            if (Islemler.gonderilecekKuyruk != null)
                Islemler.gonderilecekKuyruk.clear();
        } catch (Throwable ignored) {
        }
        try {
            if (Islemler.belgeKuyrugu != null)
                Islemler.belgeKuyrugu.clear();
        } catch (Throwable ignored) {
        }

        KartTakipci.lastFingerprint = "NONE";

        try {
            BelgeleriCekenSinif.purgeQueue();
        } catch (Throwable ignored) {
        }
        try {
            ApiMethodlari.purgeBelgeEklemePool();
        } catch (Throwable ignored) {
        }
        // This call is outside any try. If it throws, the exception reaches resetVeBasaDon, and
        // resetIslemlerState is skipped for that reset.
        Islemler.GuncelleYazilar(null);
    }

    /**
     * Clears the per-card state one field at a time, each in its own try, so a failing setter does
     * not stop the rest.
     */
    private static void resetIslemlerState() {
        try {
            Islemler.setImzaSureciAktif(false);
        } catch (Throwable ignored) {
        }
        try {
            Islemler.setKartHazir(false);
        } catch (Throwable ignored) {
        }

        try {
            Islemler.setSeciliKartNesnesi(null);
        } catch (Throwable ignored) {
        }
        try {
            Islemler.setSeciliKart("", "", "");
        } catch (Throwable ignored) {
        }

        try {
            Islemler.sifirlaKayipKartSayaci();
        } catch (Throwable ignored) {
        }

        try {
            Islemler.setLastMultiSetFp("");
        } catch (Throwable ignored) {
        }
        try {
            Islemler.setLastMultiSetCancelled(false);
        } catch (Throwable ignored) {
        }

        // Çıkış yapınca PIN'i sil
        try {
            // The in-memory PIN is emptied on every reset, so a new card needs a fresh entry.
            Islemler.BELLEK_PIN = "";
        } catch (Throwable ignored) {
        }

        // Clearing the test guard lets the next card's ready event start a new test signature.
        testBasladi.set(false);

    }

    /**
     * Returns "-" for null, the same dash used to blank the certificate panel; otherwise the
     * string is unchanged.
     */
    private static String safe(String s) {
        return (s == null) ? "-" : s;
    }
}
