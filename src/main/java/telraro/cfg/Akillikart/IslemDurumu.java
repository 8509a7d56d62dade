/*
 * Result record for one card, HSM or PFX lookup: the status, holder name and ID number,
 * certificate, driver path and slot, plus the native library object or private key used for
 * signing. setDurum keeps the readiness flag in step with the status, so hazir is 1 exactly when
 * the status is BASARILI.
 */
package telraro.cfg.Akillikart;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class IslemDurumu {

	    public enum DurumKodu {
	        BASARILI,
	        SURUCU_YUKLU_DEGIL,
	        KART_TAKILI_DEGIL,
	        OKUMA_HATASI,
	        IPTAL
	    }
	    
	    
	    

	    public enum KaynakTipi {
	        KART,
	        PFX
	    }

	    /**
	     * Defaults to KART, and the setter maps null back to KART, so getKaynakTipi never returns
	     * null.
	     */
	    private KaynakTipi kaynakTipi = KaynakTipi.KART;      

	    public KaynakTipi getKaynakTipi() { return kaynakTipi; }
	    public void setKaynakTipi(KaynakTipi kaynakTipi) { this.kaynakTipi = (kaynakTipi == null ? KaynakTipi.KART : kaynakTipi); }

	    /**
	     * Kept separate from kullanilanDll; HSM scanning fills only kullanilanDll.
	     */
	    private String driverPath;

	    public String getDriverPath() {
	        return driverPath;
	    }

	    public void setDriverPath(String driverPath) {
	        this.driverPath = driverPath;
	    }  
	    
	    /**
	     * Stays -1 until a slot is assigned; HSM entries set the real slot ID.
	     */
	    private long slotID = -1;   
	    private int hazir = 0; // 0=Hazır değil, 1=Hazır
	          
	    /**
	     * Held as Object, but KartImzaCozumleyici casts it to IPkcs11, so it must hold that type
	     * before a private key lookup.
	     */
	    private Object aktifKutuphane;
	    
	    public Object getAktifKutuphane() { return aktifKutuphane; }
	    public void setAktifKutuphane(Object kutuphane) { this.aktifKutuphane = kutuphane; }
	    

	    
	    private DurumKodu durum;
	    private String mesaj;
	    private String adSoyad;
	    private String kimlikNo;
	    private String kartTipi;
	    private X509Certificate sertifika;	    
	    private String kullanilanDll;

	    // PFX modu için private key taşıma
	    private PrivateKey privateKey;

	    public PrivateKey getPrivateKey() { return privateKey; }
	    public void setPrivateKey(PrivateKey privateKey) { this.privateKey = privateKey; }
	    

	    // Getter & Setter
	    public DurumKodu getDurum() { return durum; }
	    
	    /**
	     * Any status other than BASARILI, including null, sets hazir to 0.
	     */
	    public void setDurum(DurumKodu durum) { 
	        this.durum = durum; 
	        
	        // Duruma göre hazır değerini otomatik ayarlıyoruz
	        if (durum == DurumKodu.BASARILI) {
	            this.hazir = 1;
	        } else {
	            this.hazir = 0;
	        }
	    }

	    public String getMesaj() { return mesaj; }
	    public void setMesaj(String mesaj) { this.mesaj = mesaj; }
	    public String getAdSoyad() { return adSoyad; }
	    public void setAdSoyad(String adSoyad) { this.adSoyad = adSoyad; }
	    public String getKimlikNo() { return kimlikNo; }
	    public void setKimlikNo(String kimlikNo) { this.kimlikNo = kimlikNo; }
	    public String getKartTipi() { return kartTipi; }
	    public void setKartTipi(String kartTipi) { this.kartTipi = kartTipi; }
	    public X509Certificate getSertifika() { return sertifika; }
	    public void setSertifika(X509Certificate sertifika) { this.sertifika = sertifika; }
	    public String getKullanilanDll() { return kullanilanDll; }
	    public void setKullanilanDll(String kullanilanDll) { this.kullanilanDll = kullanilanDll; }	
	    
	    public long getSlotID() { return slotID; }
	    public void setSlotID(long slotID) { this.slotID = slotID; }
	    
	    // Getter metodu
	    public int getHazir() { return hazir; }
	}
