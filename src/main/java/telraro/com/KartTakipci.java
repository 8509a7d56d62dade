/*
 * Watches the smart-card readers on one background daemon thread and keeps the selected card in
 * Islemler in step with what is plugged in. Baslat schedules a poll every second. While no card is
 * ready, a poll rescans at most once per five seconds; once a card is ready, it only checks that
 * the token is still present. A rescan keeps signature certificates and picks one card, asking the
 * user when several are present. It checks that card against the licence list when offline, shows
 * its certificate and notifies OtomasyonMerkezi, which is also told through resetVeBasaDon when
 * the card goes away.
 */
package telraro.com;

import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.KartYoneticisi;
import telraro.cfg.Akillikart.MotorAyarlari;

import java.awt.Component;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class KartTakipci  {

	   /**
	    * One thread means polls and their calls into the card layer never overlap; as a daemon it
	    * does not keep the JVM alive.
	    */
	   private static final ScheduledExecutorService sch = Executors.newSingleThreadScheduledExecutor(r -> {
	        Thread t = new Thread(r, "Kart-Takipci-Thread");
	        t.setDaemon(true);
	        return t;
	    });

	    /**
	     * Also checked inside the scheduled job, so a poll already under way when Durdur runs
	     * returns without work.
	     */
	    private static volatile boolean calisiyor = false;
	    private static volatile ScheduledFuture<?> task = null;
	    /**
	     * Identity of the last card a rescan accepted, or the sentinel NONE; a rescan that meets
	     * the same fingerprint does nothing, and setting it back to NONE forces the next card to
	     * be processed in full.
	     */
	    public static String lastFingerprint = "NONE";

	
	    // Hangi pencere üzerinde popup açılacak?
	    private static volatile Component dialogParent = null;
	    


	    /** Token (akıllı kart) fiziksel olarak okuyucuda mı? */
	    public static volatile boolean lastTokenPresent = false;
	 
	    // Basit spam cool-down
	    private static final long TARA_INTERVAL_MS = 5000;
	    /**
	     * Time of the last rescan in milliseconds; it starts at 0, so the first waiting poll
	     * rescans immediately.
	     */
	    private static volatile long lastTaraTime = 0;


	    /**
	     * dongu başlatıyoruz 
	     */
	    public static synchronized void Baslat(Component parent) {
	    	Islemler.log("Başladı",1);
	        // The parent is updated even when the watcher is already running, so a later call can
	        // move the selection dialog to another window.
	        dialogParent = parent;

	        if (calisiyor) return;
	        calisiyor = true;

	        if (task != null && !task.isCancelled()) {
	            task.cancel(true);
	        }

	        // Exceptions are caught inside the job because a ScheduledExecutorService stops
	        // repeating a task whose run throws. The first poll runs at once, and each next one
	        // starts a second after the previous one ends.
	        task = sch.scheduleWithFixedDelay(() -> {
	            try {
	                if (!calisiyor) return;
	                if (Islemler.isImzaSureciAktif()) return; 
	                dongu();
	            } catch (Exception ex) {
	                Islemler.log("Kart Tarama Hatası: " + ex.getMessage(),2);
	            }
	        }, 0, 1, TimeUnit.SECONDS);
	    }

	    /**
	     * Takipçiyi durdurur.
	     */
	    public static synchronized void Durdur() {
	        calisiyor = false;
	        if (task != null) {
	            // cancel(true) also interrupts a poll that is in progress.
	            task.cancel(true);
	            task = null;
	        }
	    }

	    /**
	     * Kart hazır ve seçili kart varsa tokenın hâlâ takılı olup olmadığını yoklar,
	     * değilse kartları yeniden tarar.
	     */
	    private static void dongu() {
	        // Waiting branch: the message is shown on every poll, but the card list is read at
	        // most once per TARA_INTERVAL_MS, e.g. polls at 0 s and 5 s rescan while those at 1–4
	        // s only show the message.
	        if (!Islemler.isKartHazir()||!Islemler.seciliKartVar()) {
	        	Islemler.yazIslem("Akıllı kart bekleniyor..", "kirmizi");
	            long now = System.currentTimeMillis();
	            if (now - lastTaraTime < TARA_INTERVAL_MS) return;       
	            lastTaraTime = now;
	            TaraVeGuncelle();
	        }else {
	        	// kart hazırken fiziksel olarak çıkarıldı mı?
	        	 IslemDurumu secili = Islemler.getSeciliKartNesnesi();
	                boolean present;
	                try {
	                    // Any failure while probing, including Errors, counts as the token being
	                    // absent.
	                    present = KartYoneticisi.tokenVarMi(secili);
	                } catch (Throwable t) {
	                    present = false;
	                }
	                // Only a present-to-absent change resets, so a token that stays absent over
	                // several polls causes one reset, not one per poll.
	                if (lastTokenPresent && !present) {
	                    lastTokenPresent = false;
	                    lastFingerprint = "NONE";
	                    OtomasyonMerkezi.resetVeBasaDon("CARD_REMOVED");
	                  return;
	                } else {
	                    lastTokenPresent = present;
	                }
	               
	        }
	        
	        

	
	    }
    /**
     * Token'lı kartları tara ve slot/sertifika fingerprint aç kontrol et.
     * ui güncelle, OtomasyonMerkezi'ne hazır bildir
     */
    private static void TaraVeGuncelle() {

        if (Islemler.isImzaSureciAktif()) return;

        List<IslemDurumu> list = KartYoneticisi.tumKartlariListele();
        // The copy keeps removeIf from changing the list KartYoneticisi returned.
        if (list != null) list = new java.util.ArrayList<>(list);

        // Yalnızca imza (digitalSignature / nonRepudiation) sertifikalarını bırak
        if (list != null) {
            list.removeIf(kart -> !isImzaSertifikasi(kart.getSertifika()));
        }

        IslemDurumu aktif = SecAktifKart(list);

        if (aktif == null) {
            if (Islemler.isImzaSureciAktif()) return;

            // A scan without a usable card counts as a miss, and any successful scan resets the
            // count, so only TOLERANS_SINIRI misses in a row report removal, and only if a card
            // had been accepted before; with a limit of 3, two empty scans change nothing and the
            // third resets.
            Islemler.artirKayipKartSayaci();
            if (Islemler.getKayipKartSayaci() < Islemler.TOLERANS_SINIRI) return;

            if (!"NONE".equals(lastFingerprint)) {
                OtomasyonMerkezi.resetVeBasaDon("CARD_REMOVED");
                lastFingerprint = "NONE";
            }
            return;
        }

        Islemler.sifirlaKayipKartSayaci();

        // aynı kart geldiyse hiçbir şey yapma
        String fp = Fingerprint(aktif);
        if (fp.equals(lastFingerprint)) return;

        // The fingerprint is stored before the licence check, so an unlicensed card is reported
        // once and then skipped by the equality check on later rescans until another card appears.
        lastFingerprint = fp;

        if(!MotorAyarlari.isOnline()) {
        	   // yalnızca lisans listesindeki TC/VKN'leri kabul et
            boolean varMi = Arrays.stream(MotorAyarlari.getLisansSahibi().split(","))
                    .map(String::trim)
                    .anyMatch(x -> x.equals(Safe(aktif.getKimlikNo())));
			 if (!varMi) {
                 Islemler.yazIslem(
                         "Kart Yetkisiz! (" + aktif.getKimlikNo() + ")",
                         "kirmizi"
                 );
                 Islemler.yazDurum("Lisanssız Kart", "kirmizi");
                 return;
              }
        }else {
        	MotorAyarlari.isLisansTipi();
        }
        
        	 // Once the card is marked ready and selected, dongu stops rescanning and switches to
        	 // presence checks.
        	 Islemler.setKartHazir(true);
        	 Islemler.setSeciliKartNesnesi(aktif);
        
        lastTokenPresent = true;
        

        String tur = Safe(aktif.getKartTipi());
        String sahip = Safe(aktif.getAdSoyad());

        String vknTckn = Safe(aktif.getKimlikNo());

        X509Certificate cert = aktif.getSertifika();
        String bas = "-", bit = "-", veren = "-", seri = "-", algo = "-";

        // Each field is read in its own try, so one unreadable field leaves only that field as
        // "-".
        if (cert != null) {
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            try { bas  = df.format(cert.getNotBefore()); } catch (Exception ignore) {}
            try { bit  = df.format(cert.getNotAfter());  } catch (Exception ignore) {}
            try { veren = cert.getIssuerX500Principal().getName(); } catch (Exception ignore) {}
            try {
                BigInteger sn = cert.getSerialNumber();
                seri = (sn != null) ? sn.toString(16).toUpperCase() : "-";
            } catch (Exception ignore) {}
            try { algo = cert.getPublicKey().getAlgorithm(); } catch (Exception ignore) {}
        }

        AnaEkranUI.SertifikaGoster(tur, sahip, vknTckn, bas, bit, veren, seri, algo);
        Islemler.yazIslem("Sertifika Bilgileri Okundu.", "yesil");
        lastTokenPresent = true;
        // hazır dedik tamam artık 
        OtomasyonMerkezi.onHazirHersey();
       
    }

    /**
     * With one card, it takes that card and saves it. With several, it keeps a saved card whose
     * slot and serial still match; otherwise it asks the user once for each distinct set of cards.
     * It returns null for an empty list, a cancelled choice or an unchanged set that needs no new
     * question.
     */
    private static IslemDurumu SecAktifKart(List<IslemDurumu> list) {
        if (list == null || list.isEmpty()) return null;

        // tek kart varsa direkt onu seç
        if (list.size() == 1) {
            // Clearing the multi-card state means that if several cards appear again later, the
            // user is asked even for a set seen before.
            Islemler.setLastMultiSetFp("");
            Islemler.setLastMultiSetCancelled(false);
            IslemDurumu x = list.get(0);
            if (x != null) KaydetSeciliKart(x);
            return x;
        }

        // 2+ kart: eğer daha önce seçili kart varsa, listede hala var mı kontrol et
        if (Islemler.seciliKartVar()) {
            String hSlot  = Islemler.getSeciliKartSlot();
            String hSeri  = Islemler.getSeciliKartSeriHex();

            for (IslemDurumu x : list) {
                if (x == null) continue;
                if (hSlot.equals(String.valueOf(x.getSlotID())) &&
                    hSeri.equalsIgnoreCase(GetCertSerialHex(x.getSertifika()))) {
                    Islemler.setLastMultiSetCancelled(false);
                    return x;
                }
            }

            // seçili kart artık listede yok → temizle
            Islemler.setSeciliKart("", "", "");
        }

        // Çoklu kart durumu için fingerprint (aynı set tekrar tekrar sorulmasın)
        String multiFp = MultiFingerprint(list);

        // Daha önce iptal edildiyse ve set değişmediyse tekrar sorma
        if (multiFp.equals(Islemler.getLastMultiSetFp()) &&
            Islemler.isLastMultiSetCancelled() &&
            !Islemler.seciliKartVar()) {
            // A set the user already cancelled is not offered again while nothing is selected.
            return null;
        }

        // set değiştiyse sor ve iptali ayrı tut
        if (!multiFp.equals(Islemler.getLastMultiSetFp())) {
            Islemler.setLastMultiSetFp(multiFp);
            Islemler.setLastMultiSetCancelled(false);

            // Blocks the watcher thread until the dialog closes.
            IslemDurumu secilen = KullaniciyaSecimSor(list);
            if (secilen != null) {
                KaydetSeciliKart(secilen);
                return secilen;
            }

            // kullanıcı iptal etti → log’da bir kere yaz, bir daha sorma
            Islemler.setLastMultiSetCancelled(true);
            Islemler.yazIslem("Kart seçimi kullanıcı tarafından iptal edildi.", "sari");
            return null;
        }

        // aynı set tekrar geldi → sorma, gereksiz kirletme
        return null;
    }

    // Sadece Imza ceritifalarını toplamak önemı var 
    @SuppressWarnings("deprecation")
	private static boolean isImzaSertifikasi(X509Certificate cert) {
        if (cert == null) return false;

        boolean[] usage = cert.getKeyUsage();
        if (usage == null) {
            // keyUsage yoksa (bazı provider'lar) şimdilik bırak
            return true;
        }

        // digitalSignature (0) veya nonRepudiation (1)
        // key agreement / encipherment / decipherment vs istemiyoruz
        if ((usage.length > 0 && usage[0]) || (usage.length > 1 && usage[1])) {
            return true;
        }

        // A certificate marked only for key encipherment (bit 2), for example, is dropped here.
        return false;
    }
    
    /**
     * Saves the slot and serial hex, which SecAktifKart later matches, together with the library
     * name.
     */
    private static void KaydetSeciliKart(IslemDurumu x) {
        if (x == null) return;
        Islemler.setSeciliKart(
                String.valueOf(x.getSlotID()),
                GetCertSerialHex(x.getSertifika()),
                Safe(GetDllName(x))
        );
    }
    
    /**
     * Joins library name, slot, serial hex and identity with "|", e.g. "-|2|1A2B|ID" for slot 2
     * and serial 1A2B when no library name is found.
     */
    private static String Fingerprint(IslemDurumu x) {
        if (x == null) return "NONE";
        return Safe(GetDllName(x)) + "|" +
               x.getSlotID() + "|" +
               GetCertSerialHex(x.getSertifika()) + "|" +
               Safe(x.getKimlikNo());
    }

    /**
     * Returns the value of the first public no-argument method whose name starts with getKullan
     * and contains dll in any case; when several match, getMethods order decides. No match, a null
     * value or a reflection failure gives "-".
     */
    private static String GetDllName(IslemDurumu x) {
        try {
            java.lang.reflect.Method[] ms = x.getClass().getMethods();
            for (java.lang.reflect.Method m : ms) {
                String n = m.getName();
                if (n.startsWith("getKullan") && n.toLowerCase().contains("dll") && m.getParameterTypes().length == 0) {
                    Object val = m.invoke(x);
                    return (val == null) ? "-" : val.toString();
                }
            }
        } catch (Exception ignore) {}
        return "-";
    }

    private static String Safe(Object o) {
        // Null, empty or whitespace-only values become "-", so fingerprints and labels never hold
        // null or blank parts.
        return (o == null || o.toString().trim().isEmpty()) ? "-" : o.toString().trim();
    }

    private static String MultiFingerprint(List<IslemDurumu> list) {
        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        for (IslemDurumu x : list) {
            if (x == null) continue;
            parts.add(Fingerprint(x));
        }
        // Sorting makes the fingerprint independent of the order the card layer lists cards in, so
        // the same set in another order counts as unchanged.
        java.util.Collections.sort(parts);
        return String.join("||", parts);
    }

    private static IslemDurumu KullaniciyaSecimSor(List<IslemDurumu> list) {
        try {
            // The one-element array carries the choice out of the lambda.
            final IslemDurumu[] result = new IslemDurumu[1];

            Runnable ui = () -> {
                try {
                    javax.swing.DefaultComboBoxModel<ComboItem> model = new javax.swing.DefaultComboBoxModel<>();
                    for (IslemDurumu d : list) {
                        if (d == null) continue;
                        String label =
                                Safe(d.getKimlikNo())  
                                + (("-".equals(String.valueOf(d.getSlotID()))) ? "" : (" (slot " + d.getSlotID() + ")"));
                        model.addElement(new ComboItem(label, d));
                    }

                    javax.swing.JComboBox<ComboItem> combo = new javax.swing.JComboBox<>(model);
                    combo.setSelectedIndex(0);

                    javax.swing.JPanel p = new javax.swing.JPanel(new java.awt.BorderLayout(8, 8));
                    p.add(new javax.swing.JLabel("Lütfen işlem yapılacak kartı seçiniz:"), java.awt.BorderLayout.NORTH);
                    p.add(combo, java.awt.BorderLayout.CENTER);

                    int ok = javax.swing.JOptionPane.showConfirmDialog(
                            dialogParent,
                            p,
                            "Kart Seçimi",
                            javax.swing.JOptionPane.OK_CANCEL_OPTION,
                            javax.swing.JOptionPane.QUESTION_MESSAGE
                    );

                    // Cancel, closing the window or any other answer gives null, which
                    // SecAktifKart records as a cancellation.
                    if (ok != javax.swing.JOptionPane.OK_OPTION) {
                        result[0] = null;
                        return;
                    }
                    ComboItem sel = (ComboItem) combo.getSelectedItem();
                    result[0] = (sel == null) ? null : sel.value;

                } catch (Exception ex) {
                   
                    result[0] = null;
                }
            };

            // invokeAndWait may not be called from the event dispatch thread, so the dialog runs
            // directly there and is otherwise waited on.
            if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                ui.run();
            } else {
                javax.swing.SwingUtilities.invokeAndWait(ui);
            }

            return result[0];
        } catch (Exception ex) {
            // An interrupt or failure while waiting also gives null, the same as a cancel.
            return null;
        }
    }

    private static class ComboItem {
        final String label;
        final IslemDurumu value;
        ComboItem(String l, IslemDurumu v) { label = l; value = v; }
        /**
         * The combo box displays this label.
         */
        @Override public String toString() { return label; }
    }
  
    /**
     * Uppercase hex of the serial, e.g. 6699 gives "1A2B"; slot matching compares it
     * case-insensitively.
     */
    private static String GetCertSerialHex(X509Certificate cert) {
    	if (cert == null) return "-";
        try {
        	BigInteger sn = cert.getSerialNumber();
            return (sn != null) ? sn.toString(16).toUpperCase() : "-";
        } catch (Exception e) {
            return "-";
        }
    }
}
