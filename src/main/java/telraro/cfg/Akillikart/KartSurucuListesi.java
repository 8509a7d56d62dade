/*
 * Builds, lazily, the list of driver library paths present on disk by checking every name in
 * MotorAyarlari.AKTIF_DLL_LISTESI inside every existing folder in AKTIF_KLASOR_LISTESI. The
 * methods that touch the list are synchronized on the class, getSuruculer hands out copies, and
 * resetAndRescan forces a fresh scan.
 */
package telraro.cfg.Akillikart;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KartSurucuListesi {

    /**
     * initOnce fills the list in place; getSuruculer copies it under the same lock.
     */
    private static volatile boolean inited = false;
    private static volatile List<String> suruculer = new ArrayList<>();

    public static synchronized void initOnce() {
    	
        // A scan that found nothing is not cached, so the next call scans again.
        if (inited && suruculer != null && !suruculer.isEmpty()) return;
        
        // Sistem ayarlandı mı kontrol et
        if (!MotorAyarlari.isSistemAktif()) {
            if (MotorAyarlari.isDebugModu()) System.err.println(" HATA: Sistem başlatılmadı! (Lisans veya Config yüklenmedi)");
            return;
        }

        inited = true;
        suruculer = new ArrayList<>();

        if (MotorAyarlari.isDebugModu()) System.out.println(" Sürücüler (DLL) taranıyor (tek sefer)...");

        // Aktif klasör yollarını tara
        for (String klasorYolu : MotorAyarlari.AKTIF_KLASOR_LISTESI) {
            
            File klasor = new File(klasorYolu);
            if (klasor.exists() && klasor.isDirectory()) {
                
                // Bu klasörde aktif DLL'lerin var olup olmadığına bak
                for (String dllAdi : MotorAyarlari.AKTIF_DLL_LISTESI) {
                    File dosya = new File(klasor, dllAdi);
                    if (dosya.exists()) {
                        String tamYol = dosya.getAbsolutePath();
                        // Paths are absolute, so a folder listed twice adds each driver only once;
                        // for example, folders A and B both holding x.dll give two entries, but A
                        // listed twice gives one.
                        if (!suruculer.contains(tamYol)) {
                            suruculer.add(tamYol);
                        }
                    }
                }
            }
        }

        if (MotorAyarlari.isDebugModu()) {
            System.out.println(" Bulunan DLL sayısı: " + suruculer.size());
            for (String p : suruculer) System.out.println("  " + p);
        }
        
        // Eğer hiçbir DLL bulunamadıysa uyar
        if (suruculer.isEmpty() && MotorAyarlari.isDebugModu()) {
            System.out.println(" UYARI: Hiçbir sürücü DLL bulunamadı. 'yollar.json' kontrol edin.");
        }
    }

    public static synchronized List<String> getSuruculer() {
        if (!inited || suruculer == null || suruculer.isEmpty()) {
            initOnce();
        }
        // Returns a copy, so callers cannot change the cached list.
        return suruculer == null ? Collections.<String>emptyList() : new ArrayList<String>(suruculer);
    }

    /**
     * Gives the same result as getSuruculer.
     */
    public static List<String> getUygunSuruculer() {
        return getSuruculer();
    }

    public static synchronized void resetAndRescan() {
        inited = false;
        suruculer = new ArrayList<>();
        initOnce();
    }
}
