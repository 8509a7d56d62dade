/*
 * Runs three groups of worker threads that move documents through a pipeline. Fetcher threads poll
 * the API, signer threads take ids from imzalanacakKuyruk, get a PIN and sign the hash on the
 * card, and sender threads upload what lands in belgeImzalilar and gonderilecekKuyruk. All run
 * flags, thread lists, queues, maps, the stored PIN and the counters are static fields imported
 * from Islemler and shared by every thread. Stopping the fetchers also stops signers and senders
 * and empties their queues. A wrong PIN schedules a delayed restart, and every BAKIM_LIMITI
 * successful sends start one maintenance pass that waits for the queues to drain before freeing
 * memory.
 */
package telraro.com;

import static telraro.com.Islemler.*;

import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.KartYoneticisi;
import telraro.cfg.ImzalaMotor.GuvenliImza;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public class KuyrukYonetimi {
    /**
     * Serializes fetcher start-up, so two concurrent calls cannot both pass the "already running"
     * check and start duplicate threads.
     */
    private static final Object getirLock = new Object();
    /**
     * Card-error count shared by all signer threads. Once it is above 1, a failed signature
     * triggers a check that the token is still present. It is reset when the card is found removed
     * and when a PIN restart runs.
     */
    private static final AtomicInteger retrysayac = new AtomicInteger(0);
    /**
     * True while a PIN restart is pending. The compareAndSet in restartImzaciPinYanlis lets only
     * the first of several failing signer threads schedule it.
     */
    private static final AtomicBoolean RESTARTING = new AtomicBoolean(false);
    /**
     * A single daemon thread runs the delayed restarts, so a pending restart does not keep the JVM
     * alive.
     */
    private static final ScheduledExecutorService RESTART_EXEC = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Imzaci-Restart");
        t.setDaemon(true);
        return t;
    });
    /**
     * Count of consecutive failed uploads, used by the sender backoff below.
     */
    public static final AtomicInteger sendFailStreak = new AtomicInteger(0);

    /**
     * Does nothing when adet is zero or negative. The caller sleeps before each start while
     * holding getirLock: 100, 150 and 200 ms for three workers, so the starts land about 100, 250
     * and 450 ms after the call and the call itself blocks for that long.
     */
    public static void BaslatGetiriciWorkerCalisan(int adet) {
        synchronized (getirLock) {
            
		try {
                 if (adet <= 0) return;                                    
                   // Both conditions must hold to skip. If the flag is still true but the list was
                   // cleared, new threads are started.
                   if (getiriciWorkerCalissin && !getiriciThreadListesi.isEmpty()) {        
		    return;
                 }
               
                  // Set before any thread starts, so each new loop sees true on its first check.
                  getiriciWorkerCalissin = true;
                  int baslangicGecikme = 100; 
                    for (int i = 0; i < adet; i++) {
                      final int workerIndex = i;                      
                      try {               
                          // her worker bir öncekinden 50ms daha geç başlıyor
                          Thread.sleep(baslangicGecikme); 
                      }     catch (InterruptedException ignored) {}
            
                             Thread getirici = new Thread(() -> {
                              // API_URL is read once per thread, so a later change to it does not
                              // reach fetchers that are already running.
                              String siteurl=API_URL;
                             
                        try {
                          while (getiriciWorkerCalissin && !Thread.currentThread().isInterrupted()) { 
                         // Waits in 500 ms steps until the card is ready. An interrupt during this
                         // wait ends the thread.
                         if (!isKartHazir()) { try { Thread.sleep(500); } catch (InterruptedException ie) { break ; }   continue; }
                                   
                                 // arayüzü güncelle
                                 try { GuncelleYazilar(null);
                                } catch (Exception ignore) {}                                   
                                    // While maintenance runs, fetching pauses in 1 s steps so the
                                    // queues can drain. An interrupt here escapes to the outer
                                    // Throwable catch, which logs it and ends the thread.
                                    if (bakimModu) {                               
                                     Thread.sleep(1000);
                                     continue;
                                    }                            
                                 try {            
                                   // A failed fetch round is only logged, and the loop carries on
                                   // with the next round.
                                   ApiMethodlari.BelgeleriApiIleCokluAl(siteurl);                                    
                                 } catch (Exception e) {
                                   log("Belge alma hatası: " + e.getMessage(), 2);
                                 }                             
                                  // Thread.sleep takes milliseconds, so API_pooling_time is the
                                  // pause in ms between rounds.
                                  try { Thread.sleep(API_pooling_time); } catch (InterruptedException ies) { break; } }
                    } catch (Throwable t) {
                        log("Getirici hata: " + t.getMessage(), 2);
                               }
                             
                      }, "Getirici-" + workerIndex);
                    // Daemon threads, so fetchers alone do not block JVM exit.
                    getirici.setDaemon(true);                     
                    // Registered before start so DurdurGetiriciWorkerlar can interrupt it.
                    getiriciThreadListesi.add(getirici);
                    getirici.start(); 
                  // workerlar arka arkaya istek atmasın diye başlangıçlar kademeli
                    baslangicGecikme += 50; 
                  }                 
                        
            } catch (Exception ex) {
                log("BaslatGetiriciWorkerCalisan hata: " + ex.getMessage(), 2);
            }
          }
        }     
		   
    public static void BaslatImzaciWorkerCalisan(int adet) {
         // Returns early only when the flag is set and threads are registered, the same rule the
         // fetcher start uses.
         if (imzaciWorkerCalissin && !imzaciThreadListesi.isEmpty()) return;
               imzaciWorkerCalissin = true;                
               if (imzaciThreadListesi.size() > 0 && !imzaciWorkerCalissin) {
               imzaciThreadListesi.clear();                
        }
                    
         for (int i = 0; i < adet; i++) {
        Thread imzaci = new Thread(() -> {
        // The loop ends when the flag turns false, when an InterruptedException reaches the catch
        // below, or when a return inside ends this thread.
        while (imzaciWorkerCalissin) {
           Integer belgeId = null;
            try {
            try {
               GuncelleYazilar(null);
                } catch (Exception ignore) {}

             // The 2 s timeout makes an idle signer re-check imzaciWorkerCalissin at least every
             // two seconds.
             belgeId = imzalanacakKuyruk.poll(2, TimeUnit.SECONDS);
            if (belgeId == null) continue;           
         // Without a ready card and a selected card, the id goes back to the tail of the queue and
         // the thread sleeps 1 s (see the else branch).
         if (isKartHazir() && seciliKartVar()) {

           // The id may outlive its map entry, for example after a stop clears the map. Such ids
           // are skipped.
           BelgeData belge = belgeImzalanacaklar.get(belgeId);
            if (belge == null)  continue;

                try {
                  GuncelleYazilar(belge);
            } catch (Exception ignore) {}

           // A null PIN means the dialog was cancelled. A blank PIN means nothing usable was
           // entered or the remote PIN could not be decrypted.
           String pin = PinHazirlaGuvenli(belge);  
             // Cancelling abandons every queued id, not just this one, and forgets the stored PIN.
             // The other ids' map entries stay until maintenance prunes them.
             if (pin == null)  {                 
                  yazIslem("Kullanıcı İptal Etti. Kuyruk Temizleniyor...", "kirmizi");               
                  belgeImzalanacaklar.remove(belgeId);               
                 retryMap.remove(belge.BelgeNo);              
                 imzalanacakKuyruk.clear();
                 BELLEK_PIN = "";
                 pin_sunucuya_kaydet = "0";
               continue;
             }
                                        
             // The id is not requeued, and its entry stays in belgeImzalanacaklar.
             if (pin.trim().isEmpty()) {
               yazIslem("Boş PIN girildi, belge atlandı.", "sari");
            continue;
          }
 
             byte[] veriler;
           // Raw bytes are used first, then the XML as UTF-8. With neither, the id is dropped
           // without a message.
           if (belge.Belgebyte != null && belge.Belgebyte.length > 0) {
              veriler = belge.Belgebyte;
             
          } else if (belge.xml != null) {
              veriler = belge.xml.getBytes(StandardCharsets.UTF_8);
           } else continue; // İmzalanacak veri yok

            // 32 and 48 bytes match SHA-256 and SHA-384 digest sizes. Any other length goes to the
            // else branch, which throws; the generic catch prints the error and the id is not
            // requeued.
            final boolean hashModu = (veriler.length == 32 || veriler.length == 48);
            byte[] imzaliBytes = null;
            String hashB64 = null;

              if (hashModu) {
                try { 
                          // Failures are sorted by searching the exception message text for known
                          // markers.
                          imzaliBytes = ImzaMotoru.imzalaHash(veriler, pin);
                    
                   }  catch (Exception ex) {
                           String msg = ex.getMessage();
                         if (msg != null) {
                              
                    // On a wrong PIN, this thread ends with return. The restart it schedules stops
                    // every worker through StopFlushAll and brings the system back after 2000 ms.
                    if (msg.contains("PIN_INCORRECT") || msg.contains("PIN_INVALID")) {
                      BELLEK_PIN=""; pin_sunucuya_kaydet="0";   
                       log(msg, 2);                              
                    yazIslem("PIN hatalı. 2 saniye sonra tekrar sorulacak...", "kirmizi");
                 restartImzaciPinYanlis(belgeId, adet, 2000);
                  return;
                }
                     // Kart kilitliyse workerları durduruyoruz
                     if (msg.contains("PIN_LOCKED")) {
                         // A locked card stops everything with no restart, so the user must
                         // resolve it before anything is signed.
                         BELLEK_PIN=""; pin_sunucuya_kaydet="0";
                    yazDurum("Kart Kilitli."
                          + "Lüttfen kart firmanız ile iletişime geçiniz.", "kirmizi");
                    log(msg, 2);
                      StopFlushAll(); 
                       return; 
                   }
             // FATAL also stops all workers without scheduling a restart.
             if (msg.contains("FATAL")) {
               log(msg, 2); 
               StopFlushAll(); 
               return; 
                  }
                     // bu hatalar kart kontrolü için yeniden deneme sayacını artırır
                   if (msg.trim().contains("N_FAILED: 6") && BELLEK_PIN != null && !BELLEK_PIN.isEmpty()){
                       // This message counts only when a PIN was stored, so a first attempt made
                       // with a freshly entered PIN is not counted.
                       retrysayac.incrementAndGet();                         
                   }
                    // A failure to open the card session also counts toward the presence check.
                    if (msg.trim().contains("Oturum Açılamadı: 0x3")){
                        retrysayac.incrementAndGet();                     
                  }
                  }
                  // Any other failure falls through with imzaliBytes still null and takes the
                  // retry path below.
                  ex.printStackTrace(); 
              }
                 // Base64 hash
                hashB64 = Base64.getEncoder().encodeToString(veriler);
                // Retries are counted per BelgeNo. With Gerialmasayi = 3 the count goes 0→1, 1→2,
                // 2→3 with a requeue each time, and the fourth failure, at count 3, drops the
                // document, so it gets four attempts in total.
                if (imzaliBytes == null || imzaliBytes.length == 0) {
                        int retry = retryMap.getOrDefault(belge.BelgeNo, 0);
                    if (retry < Gerialmasayi) {
                        // After more than one card error, the token's presence is checked. If the
                        // card is gone, the session is refreshed, the automation restarts with
                        // "CARD_REMOVED", the counter resets and this thread ends.
                        if(retrysayac.get()>1){              
                             IslemDurumu secili = getSeciliKartNesnesi();
                              boolean present=false ; try { present = KartYoneticisi.tokenVarMi(secili);  } catch (Throwable t) { present = false; }

                           if (!present) {
                                 log("Kart_ÇIKMIŞ", 2);                   
                               try { GuvenliImza.oturumuTazele();  } catch (Exception ignore) {}
                              OtomasyonMerkezi.resetVeBasaDon("CARD_REMOVED");                             
                             retrysayac.set(0);
                          return;
                                  }
                             }                       
                         retryMap.put(belge.BelgeNo, retry + 1);
                          // The contains check avoids a duplicate id. The id goes to the tail, so
                          // other documents are tried before it again.
                          if (!imzalanacakKuyruk.contains(belgeId)) imzalanacakKuyruk.offer(belgeId);
                        continue;
                    } else {                    
                        belgeImzalanacaklar.remove(belgeId);
                        retryMap.remove(belge.BelgeNo);
                        continue;
                    }
                 }
                
            } else {            
               // Data that is not a digest is read as an error text returned by the API and
               // surfaced as an exception.
               String hataMsg = new String(veriler, StandardCharsets.UTF_8);              
                 log("Hash beklenirken veri geldi: " + hataMsg, 2);
                    throw new Exception("API HATA VERDİ: " + hataMsg);                   
               }        
              // The signed copy carries the signature bytes and the source metadata, with the
              // upload start time taken now.
              BelgeData imzaliBelge = new BelgeData(
                    null,
                   belge.imzaTipi,
                    belge.dosyaAdi,
                    imzaliBytes,  
                   belge.BelgeNo,
                    belge.YazilacakMetin,
                    belge.t1_bas,
                    System.currentTimeMillis(), // Yükleme başlangıç süresi
                    belge.BelgeTipi,
                    belge.fat_id,
                    belge.BelgeId,
                    belge.uzak_imza,
                    belge.pin_sifreli,
                    belge.hashBase64
                );
               // The Base64 of the signed digest replaces the hashBase64 copied from the source.
               if (hashB64 != null) imzaliBelge.hashBase64 = hashB64;

                // The map entry is written before the id is queued, so a sender that takes the id
                // finds the document instead of skipping it.
                belgeImzalilar.put(belgeId, imzaliBelge);
                // put on a BlockingQueue waits for space if the queue is bounded and full.
                gonderilecekKuyruk.put(belgeId);

               // The source entry and retry count are removed only after the hand-off to the
               // sender side.
               belgeImzalanacaklar.remove(belgeId);
                retryMap.remove(belge.BelgeNo);
                               
                } else {         // Kart Yoksa veya seçili kart yoksa
                   imzalanacakKuyruk.offer(belgeId);
                 Thread.sleep(1000);
                }
             } catch (InterruptedException e) {
                   // The interrupt flag is restored, and the thread exits its loop.
                   Thread.currentThread().interrupt();
                     break;
                 } catch (Exception e) { e.printStackTrace();  }
            }
      }, "Imzaci-" + i);
                 imzaciThreadListesi.add(imzaci);
                 imzaci.start();
             }
    }
 
    /**
     * Clears the PIN, refreshes the card session and stops all workers at once. Then, on the
     * restart thread after delayMs, it resets the error counter, readies the system through
     * onHazirHersey, notifies the server with "Pinkodu" and tells the user. Scheduling sits in
     * finally, so it still happens if the stop throws.
     */
    private static void restartImzaciPinYanlis(Integer currentBelgeId, int adet, int delayMs) {
      if (!RESTARTING.compareAndSet(false, true)) return; // zaten restart yapılıyor

      try {
       // Null and empty are both treated as "no stored PIN" by PinHazirlaGuvenli, so the next
       // signature prompts again.
       BELLEK_PIN = null;
      pin_sunucuya_kaydet ="0";
     try { GuvenliImza.oturumuTazele(); } catch (Exception ignore) {}
      StopFlushAll();
    } finally {
    RESTART_EXEC.schedule(() -> {
        try {
              retrysayac.set(0);
              OtomasyonMerkezi.onHazirHersey();
               ApiMethodlari.OturumOlduBildir("Pinkodu");
            
                 yazIslem("PIN hatalıydı. Tekrar PIN girmeniz için sistem yeniden hazır.", "sari");
        } catch (Exception e1) {
         e1.printStackTrace();
        } finally {
         // Cleared even when the restart fails, so a later wrong PIN can schedule a new one.
         RESTARTING.set(false);
        }
          }, delayMs, TimeUnit.MILLISECONDS);
         }
     }

    public static void BaslatGondericiWorkerCalisan(int adet) {
         if (gondericiWorkerCalissin && !gondericiThreadListesi.isEmpty()) return;
         gondericiWorkerCalissin = true;
        for (int i = 0; i < adet; i++) {
        Thread gonderici = new Thread(() -> {
        while (gondericiWorkerCalissin) {
            try {
                // The 2 s timeout lets an idle sender see gondericiWorkerCalissin turn false.
                Integer belgeId = gonderilecekKuyruk.poll(2, TimeUnit.SECONDS);
                if (belgeId == null) continue;
                isKartHazir();
                    BelgeData imzaliBelge = belgeImzalilar.get(belgeId);
                    // Ids whose signed entry is gone, for example after a stop cleared the map,
                    // are skipped.
                    if (imzaliBelge == null) { 
                       continue;
                    }
                boolean ok = ApiMethodlari.ImzaliBelgeGonder(API_URL, imzaliBelge, String.valueOf(ilk_gon));
                    if (ok) {
                        log("APi-Send :OK Id:" + belgeId, 1);
                        // The class lock guards the counters shared by all senders and by the
                        // maintenance reset.
                        synchronized (KuyrukYonetimi.class) {
                        toplamimzamiz++;
                        toplamimzamiz_reset++;
                            // The entry is removed only after a successful upload, so maintenance,
                            // which waits on belgeImzalilar, also waits for documents still in
                            // flight.
                            belgeImzalilar.remove(belgeId);
                        // 500 gönderimde bir bakım modunda bellek temizliği yapılıyor
                         if (toplamimzamiz_reset >= BAKIM_LIMITI && !bakimModu) {
                          bakimModu = true;           
                         new Thread(KuyrukYonetimi::bakimIsleminiBaslat).start();                        
                    }
                        }
            } else {
                        log("APi-Send :Belge teslim edilemedi!Id:" + belgeId, 2);
                        // yeniden dene
                        gonderilecekKuyruk.offer(belgeId);
                           // --- Backoff: spam engeli + toparlanma şansı ---
                            int streak = sendFailStreak.incrementAndGet();
                            // The shift is capped at 5 so 1L << streak stays small for long
                            // failure runs. Streak 4 gives 500·16 = 8000 ms, and streak 5 gives
                            // 16000, which is cut to 10000.
                            long sleepMs = Math.min(10_000L, 500L * (1L << Math.min(5, streak))); // 1s, 2s, 4s, 8s ... max 10s
                                try {
                                Thread.sleep(sleepMs);
                            } catch (InterruptedException ie) {
                        // The interrupt flag is restored, and the sender leaves its loop.
                        Thread.currentThread().interrupt();
                        break;
                        }
                    }
           } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               break;
           } catch (Exception e) { e.printStackTrace();	} }
           }, "Gonderici-" + i);
        gondericiThreadListesi.add(gonderici);
        gonderici.start();
             }
       }
	
    /**
     * This is the full stop. It ends the fetchers, empties the document-adding pools, then stops
     * signers and senders and clears their queues. StopFlushAll simply delegates here.
     */
    public static void DurdurGetiriciWorkerlar() {
        getiriciWorkerCalissin = false;
        for (Thread t : getiriciThreadListesi) {
        // The interrupt wakes threads blocked in sleep or poll so they can see the cleared flag.
        if (t != null && t.isAlive()) t.interrupt();
             }
         getiriciThreadListesi.clear();
             // Thread havuzlarını temizle
         try {
         // Pool purge failures are ignored, so the signer and sender stops below still run.
         BelgeleriCekenSinif.purgeQueue();
         ApiMethodlari.purgeBelgeEklemePool();       
          BelgeleriCekenSinif.belgeEklemeHavuzu.getQueue().clear();
         BelgeleriCekenSinif.belgeEklemeHavuzu.purge();

             } catch(Exception ignore){}          
         // Alt fonksiyonları da çağırıyoruz (İmzacılar)
        DurdurImzaciWorkerlar(); 
        DurdurGondericiWorkerlar();

         log("TÜM SİSTEM DURDURULDU.", 2);
           }
                    
      public static void DurdurImzaciWorkerlar() {         
        // Signers exit at their next flag check or at the interrupt below.
        imzaciWorkerCalissin = false;         
       for (Thread t : imzaciThreadListesi) {             
           if (t != null && t.isAlive()) {t.interrupt();}  
       }       
      // The list is emptied so the next start call is not stopped by its "already running" check.
      imzaciThreadListesi.clear();         
         
       // İmzacılar durunca kuyrukları da boşaltmak gerekir
       // Hemde bellekte şifre kalmaması için :D
       try {
           imzalanacakKuyruk.clear();
           belgeImzalanacaklar.clear();
           retryMap.clear();
           // Clearing the PIN forces a new prompt on the next signature.
           BELLEK_PIN = null;
       } catch(Exception ignore){}
      }      
      public static void DurdurGondericiWorkerlar() {      
       gondericiWorkerCalissin = false;       
     for (Thread t : gondericiThreadListesi) {             
         if (t != null && t.isAlive()) t.interrupt();         
       }   
        gondericiThreadListesi.clear();
        // Gonderici durunca imzalı kuyruk da boşaltılır
      try {
           // Signed documents that were not yet sent are discarded along with the queue.
           gonderilecekKuyruk.clear();
           belgeImzalilar.clear();
       } catch(Exception ignore){}
      } 
      
      /**
       * Delegates to the fetcher stop, which in turn stops signers and senders.
       */
      public static void StopFlushAll() {
         DurdurGetiriciWorkerlar();
     }

    /**
     * Holds ids drained from the queues. As built by snapshotAl, getirilecekIds is always empty.
     */
    private static final class KuyrukSnapshot {   
        final java.util.List<Integer> imzalanacakIds;  
        final java.util.List<Integer> gonderilecekIds; 
        final java.util.List<Integer> getirilecekIds;     
        KuyrukSnapshot(java.util.List<Integer> imzalanacak,java.util.List<Integer> gonderilecek, java.util.List<Integer> getirilecek) {           
           this.imzalanacakIds = imzalanacak;        
           this.gonderilecekIds = gonderilecek;        
           this.getirilecekIds = getirilecek;        }    
       }

    /**
     * drainTo moves every id currently in each queue into a list, leaving the queues empty.
     * snapshotGeriYukle offers them back in the same order.
     */
    private static KuyrukSnapshot snapshotAl() {
         final java.util.List<Integer> imzalanacak = new java.util.ArrayList<>();   
         imzalanacakKuyruk.drainTo(imzalanacak);        
         final java.util.List<Integer> gonderilecek = new java.util.ArrayList<>();        
         gonderilecekKuyruk.drainTo(gonderilecek);                      
          final java.util.List<Integer> getirilecek = new java.util.ArrayList<>();
         return new KuyrukSnapshot(imzalanacak, gonderilecek, getirilecek);
         }
    
    private static void snapshotGeriYukle(KuyrukSnapshot s) {
        if (s == null) return;
      // Null ids are skipped when the ids are restored to the queues.
      for (Integer id : s.imzalanacakIds) if (id != null) imzalanacakKuyruk.offer(id);
      for (Integer id : s.gonderilecekIds) if (id != null) gonderilecekKuyruk.offer(id);   
      }  
    
    /**
     * Serializes PIN acquisition. A second signer thread waits here while the dialog is open, then
     * finds BELLEK_PIN set and skips the prompt.
     */
    private static final Object PIN_LOCK = new Object();
     // Uzak imzada şifreli PIN çözülür, değilse bellekteki PIN kullanılır ya da kullanıcıya sorulur
    private static String PinHazirlaGuvenli(BelgeData belge) throws Exception  {
       // A remote-signature document decrypts its own PIN and bypasses both the lock and the
       // stored PIN. A null decryption result becomes "", which the caller treats as blank.
       if (belge != null && belge.uzak_imza == 1 && belge.pin_sifreli != null  && !belge.pin_sifreli.trim().isEmpty()) {
          String cozulmus = KartYoneticisi.PinCoz(belge.pin_sifreli);
          return cozulmus == null ? "" : cozulmus.trim();
         }

     synchronized (PIN_LOCK) {
         // A stored PIN that is not blank is returned at once, with no dialog.
         if (BELLEK_PIN != null && !BELLEK_PIN.trim().isEmpty()) {return BELLEK_PIN;
             }
        // One-element arrays let the lambda pass results out, since captured locals must be
        // effectively final.
        final String[] pinHolder = new String[1];         
        final boolean[] kaydetHolder = new boolean[1];
              Runnable ui = () -> {
             JPasswordField pf = new JPasswordField(12);     
            JCheckBox cbKaydet = new JCheckBox("Sunucuya kaydet");      
               cbKaydet.setSelected(false);       
              JPanel panel = new JPanel(new GridBagLayout());          
             GridBagConstraints gc = new GridBagConstraints();      
                gc.insets = new Insets(4, 4, 4, 4);         
                gc.gridx = 0; 
                gc.gridy = 0; 
                gc.anchor = GridBagConstraints.WEST;         
                panel.add(new JLabel("Lütfen E-İmza PIN kodunu giriniz:"), gc);
                gc.gridy = 1;         
                gc.fill = GridBagConstraints.HORIZONTAL; 
                gc.weightx = 1.0;         
                panel.add(pf, gc);
                gc.gridy = 2; 
                gc.fill = GridBagConstraints.NONE; 
                gc.weightx = 0;         
                panel.add(cbKaydet, gc);
                // The dialog is modal. Cancel or closing the window gives a result other than
                // OK_OPTION.
                int result = JOptionPane.showConfirmDialog(        
                null, panel, "PIN Girişi",        
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
                if (result != JOptionPane.OK_OPTION) {
           pinHolder[0] = null;      
            kaydetHolder[0] = false;            return;
                    }
             // The char array copy is zeroed once the String has been built from it.
             char[] pw = pf.getPassword();        
           String pin = (pw == null) ? "" : new String(pw);
           if (pw != null) Arrays.fill(pw, '\0');        
         pinHolder[0] = pin;       
        kaydetHolder[0] = cbKaydet.isSelected(); };   

        // invokeAndWait throws when called on the event dispatch thread, so the dialog runs
        // directly there. Elsewhere the signer thread blocks until the dialog closes.
        if (SwingUtilities.isEventDispatchThread()) {
        ui.run();       } else {       SwingUtilities.invokeAndWait(ui); // Bu Sync bir çalışma modeli
        }
        if (pinHolder[0] == null) return null; // iptal edildi
        // Blank input is stored as "", which the next call treats as absent, so the user is asked
        // again.
        BELLEK_PIN = pinHolder[0].trim();
        // The check-box choice is kept as "1" or "0" beside the PIN.
        pin_sunucuya_kaydet = kaydetHolder[0] ? "1" : "0";   
       return BELLEK_PIN;
       }
    }
   
    /**
     * Runs on its own thread while bakimModu pauses the fetchers. It waits in 1 s steps until the
     * signing queue, sending queue and signed map are all empty, logs memory use, prunes and
     * clears the bookkeeping maps, shuts down belgeEklemePool, refreshes the card session,
     * requests garbage collection and resets the batch counter.
     */
    private static void bakimIsleminiBaslat() {
    		
        log(" BAKIM MODU: Giriş vanası kapatıldı. Kuyrukların boşalması bekleniyor...", 1);         
         try {
                     // kuyrukların bitmesini bekleyelim; imzalı belge, göndericinin elindeyken de,
                     // teslim edilene kadar belgeImzalilar'da durur
                    while (!imzalanacakKuyruk.isEmpty() || !gonderilecekKuyruk.isEmpty() || !belgeImzalilar.isEmpty()) {
                        // The logged count covers only the two queues, not documents still held in
                        // belgeImzalilar.
                        log("Bakım :Bakım Bekleniyor... (Kalan İş: " + (imzalanacakKuyruk.size() + gonderilecekKuyruk.size()) + ")", 1);
                        Thread.sleep(1000); // 1 saniye bekle
                    }
                    log("Bakım : TEMİZLİK BAŞLIYOR...", 1);
                Runtime rt = Runtime.getRuntime();
                 long total = rt.totalMemory(); // GC Öncesi
                 long free  = rt.freeMemory();
                 long used  = total - free;
                 log("Bakım : total=" + (total/1024.0/1024.0) + " MB, used=" + (used/1024.0/1024.0)
                   + " MB, free=" + (free/1024.0/1024.0) + " MB%n", 2);  
                
                 // Kuyruktaki ve gönderimdeki işler kalır; yalnızca hiçbir kuyruğun göstermediği
                 // artıklar silinir
                 belgeImzalanacaklar.keySet().retainAll(imzalanacakKuyruk);
                 // The queues were empty when the wait ended, so the retainAll above keeps only
                 // ids queued since then. Clearing retryMap gives every document a fresh retry
                 // budget.
                 retryMap.clear();
                  ApiMethodlari.belgeEklemePool.shutdownNow();

                  GuvenliImza.oturumuTazele();                  
                  System.gc(); 
                  // The reset takes the same class lock the senders use for their increments.
                  synchronized (KuyrukYonetimi.class) { toplamimzamiz_reset = 0; }
                log("Bakım : Bellek: " + (Runtime.getRuntime().freeMemory() / 1024 / 1024) + "MB boş.", 2);
                } catch (Exception e) {
                    log("Bakım : Bakım sırasında hata: " + e.getMessage(), 2);
                } finally {                    
                    log("Bakım : BAKIM BİTTİ. Sistem tam gaz devam ediyor!", 1);
                 	    // Cleared in finally, so fetching resumes even when maintenance fails.
                 	    bakimModu = false;
                   }
		}	
  }
