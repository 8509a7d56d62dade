/*
 * Produces signatures over an already computed hash, either on a PKCS#11 token through JNA or with
 * a private key held by the IslemDurumu for PFX sources. For tokens, imzala runs a retry loop: it
 * gets a session from oturumuBaslatInternal and passes it to cekirdekImzala. Failures whose
 * message lacks FATAL tear the cached session down and try again, up to three times. One logged-in
 * session is cached in static fields along with its slot and a SHA-256 digest of the PIN, and it
 * is reused while both match. Every native call is made while holding PKCS11_LOCK, and INITED
 * records which library objects have had C_Initialize called.
 */
package telraro.cfg.ImzalaMotor;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import telraro.cfg.Akillikart.HataYoneticisi;
import telraro.cfg.Akillikart.IPkcs11;
import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.KartImzaCozumleyici;
import telraro.cfg.Akillikart.MotorAyarlari;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * GuvenliImza - Kriptografik işlemlerin (İmza) gerçekleştirildiği çekirdek sınıf.
 * * Mimari Özellikler (Architecture Features):
 * 1. Oturum Önbelleği: Açılan PKCS11 oturumu saklanır ve sonraki imzalarda
 * yeniden kullanılır.
 * 2. Hibrit İmzalama: Hem Akıllı Kart (PKCS11) hem de Dosya (PFX/P12)
 * üzerinden imzalama yapar.
 * 3. Hata Yönetimi: Hata kodları HataYoneticisi üzerinden sınıflandırılır;
 * FATAL hatalarda tekrar denenmez.
 * 4. Yeniden Deneme (Retry): Başarısız olan işlemlerde kartı SlotID üzerinden
 * serbest bırakır ve aynı slotID ile tekrar oturum açar.
 */
public class GuvenliImza {

    // --- SABİTLER ---
    public static final NativeLong CKA_KEY_TYPE = new NativeLong(0x100);
    /**
     * These are PKCS#11 key-type and mechanism codes. cekirdekImzala tests only for CKK_EC, so
     * every other key type value leads to CKM_RSA_PKCS.
     */
    public static final long CKK_RSA = 0x0;
    public static final long CKK_EC = 0x3;
    public static final long CKM_RSA_PKCS = 0x1;
    public static final long CKM_ECDSA = 0x1041;

    // --- ÖZEL SINIF: İMZA OTURUMU ---
    public static class ImzaOturumu {
        /**
         * Holds one logged-in session: the owning library, the session and private-key handles,
         * the key type read from the token, and the slot the cache compares against the card's
         * slot.
         */
        public IPkcs11 lib;
        public NativeLong hSession;
        public NativeLong hKey;
        public long keyType;
        public long slotID;
    }

    // --- GLOBAL DEĞİŞKENLER ---
    private static ImzaOturumu AKTIF_OTURUM = null;
    /**
     * Holds the pinOzeti digest of the PIN that logged in AKTIF_OTURUM. Both are set together
     * after a successful login and cleared together in oturumuZorlaKapatVeResetle.
     */
    private static byte[] AKTIF_PIN_OZETI = null;
    /**
     * Guards the cached session fields and all native token calls. Java monitors are reentrant, so
     * methods already holding it can call oturumuZorlaKapatVeResetle, which takes it again.
     */
    private static final Object PKCS11_LOCK = new Object();
    /**
     * Records libraries on which C_Initialize succeeded, with keys held weakly. Removing a library
     * here makes the next ensureInitialized call C_Initialize again.
     */
    private static final Map<Object, Boolean> INITED = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * İmzalama işlemini başlatan ana metot.
     * PFX tipi düşmüşse onu, PKCS11 kart varsa onu kullanır.
     * PKCS11 durumunda:Retry mekanizması çalışır.
     */
    public static byte[] imzala(IslemDurumu kart, String pin, byte[] hash) throws Exception {
        // PFX yolu: oturum/retry yok, direkt private key ile imzala
        if (kart != null && kart.getKaynakTipi() == IslemDurumu.KaynakTipi.PFX) {
            // PFX sources skip the session cache and the retry loop entirely, and their exceptions
            // reach the caller unchanged.
            return pfxImzala(kart, hash);
        }
        // 1. Yollarda Deneme Hakkını Tutan Değişken
        int maxDeneme = 3;
        Exception sonHata = null;

        // PKCS11 (Standart Akıllı Kart) Döngüsü
        for (int deneme = 1; deneme <= maxDeneme; deneme++) {
            // Each attempt reuses the cached session when slot and PIN match, and otherwise opens
            // a new one and logs in. Example: a RETRY_ error on attempt 1 resets the session and
            // attempt 2 reopens it. Three non-fatal failures end by throwing the third exception.
            try {
                // Önbellekten Oturum Al
                ImzaOturumu oturum = oturumuBaslatInternal(kart, pin);
                return cekirdekImzala(oturum, hash);
            } catch (Exception ex) {
                sonHata = ex;
                // A null message never counts as fatal, so such exceptions are retried.
                String msg = ex.getMessage();
                // Fatal Kontrolü
                if (msg != null && msg.contains("FATAL")) {
                    // loginHataAnaliziYap builds DUR_FATAL errors starting with FATAL_. These, and
                    // any other message containing FATAL, are rethrown at once without resetting
                    // the session.
                    log("-Hata: KRİTİK HATA (Fatal). Tekrar denenmiyor. Sebep: " + msg,2);
                    throw ex;
                }
                // Retry İşlemi
                log("-Uyari:(Deneme " + deneme + "): " + msg,1);
                // Closes all sessions on the slot and finalizes the library, so the next attempt
                // starts from a freshly initialized driver.
                oturumuZorlaKapatVeResetle();
            }
        }
        throw sonHata;
    }

    // --- OTURUM YÖNETİMİ (SESSION MANAGEMENT) ---
    private static ImzaOturumu oturumuBaslatInternal(IslemDurumu kart, String pin) throws Exception {
        synchronized (PKCS11_LOCK) {
            // CACHE KONTROLÜ
            // Aynı slot ve PIN için açık bir oturum varsa onu döndür.
            if (AKTIF_OTURUM != null && AKTIF_OTURUM.hSession != null) {
                // A cached session is reused only for the same slot and a PIN with the same
                // SHA-256 digest. Any other card or PIN closes it and finalizes the library first.
                if (kart != null && AKTIF_OTURUM.slotID == kart.getSlotID()
                        && MessageDigest.isEqual(AKTIF_PIN_OZETI, pinOzeti(pin))) {
                    return AKTIF_OTURUM; 
                }
                oturumuZorlaKapatVeResetle();
            }
            // Yeni bağlantı açılacaksa loglayalım:
            log("-Uyari: Cache boş. Yeni oturum açılıyor...",1);

            // Reached on a cache miss. ensureInitialized initializes the library again if a reset
            // removed it from INITED.
            IPkcs11 lib = (IPkcs11) kart.getAktifKutuphane();
            if (lib == null) throw new Exception("[telraro-sign]-Hata:Kütüphane yok!");

            ensureInitialized(lib);

            NativeLong slotID = new NativeLong(kart.getSlotID());
            NativeLongByReference pSession = new NativeLongByReference();
            NativeLong hSession = null;
            long errVal = -1;

            // BAĞLANMA DENEMESİ
            for (int i = 0; i < 3; i++) {
                // Makes up to three open attempts. An exception is swallowed on the first two
                // passes and rethrown only on the third, while a nonzero return code just moves on
                // to the next pass.
                try {
                    // From the second pass on, the driver is reset before reopening: sessions on
                    // the slot are closed, the library is finalized, and after 200 ms it is
                    // initialized anew. Errors from these steps are ignored.
                    if (i > 0) {
                        try { lib.C_CloseAllSessions(slotID); } catch(Exception ignored){}
                        log("-Uyari: Driver resetleniyor (Re-Init)...",1);
                        try { lib.C_Finalize(null); } catch (Exception ignored) {}
                        Thread.sleep(200);
                        try { lib.C_Initialize(null); } catch (Exception ignored) {}
                    }

                    // 4 = CKF_SERIAL_SESSION
                    NativeLong err = lib.C_OpenSession(slotID, new NativeLong(4L), null, null, pSession);
                    
                    // NativeLong is 4 or 8 bytes depending on the platform. On 4-byte platforms
                    // intValue sign-extends the 32-bit code before it is normalized.
                    long errRaw = (NativeLong.SIZE == 8) ? err.longValue() : err.intValue();
                    errVal = HataYoneticisi.normalizeHataKodu(errRaw);

                    if (errVal == 0) {
                        hSession = pSession.getValue();
                        break;
                    }
                    if (errVal == 0x190 || errVal == 0x05) log("-Uyari: Kart Dolu (0x190). Reset hazırlanıyor...",1);
                    
                } catch (Exception e) { if (i == 2) throw e; }
            }

            // After three failed opens, the code from the last pass is reported in hex; for
            // example, a code of 400 appears as 0x190.
            if (hSession == null) throw new Exception("[telraro-sign]-Uyari: Oturum Açılamadı: 0x" + Long.toHexString(errVal));

            // 3. LOGIN İŞLEMİ
            try {
                // The length is that of the PIN's bytes in the default charset, not its char count.
                NativeLong err = lib.C_Login(hSession, new NativeLong(1), pin.getBytes(), new NativeLong(pin.getBytes().length));
                
                long loginRaw = (NativeLong.SIZE == 8) ? err.longValue() : err.intValue();
                long loginVal = HataYoneticisi.normalizeHataKodu(loginRaw);

                // Besides zero, code 0x100 is accepted as a successful login. Other codes go
                // through loginHataAnaliziYap, which returns only for DEVAM_ET and otherwise
                // throws.
                if (loginVal != 0 && loginVal != 0x100) {
                    loginHataAnaliziYap(loginVal);
                }

                // The session is cached only after the key handle and key type are resolved, so a
                // failure in either step never stores a partial entry.
                ImzaOturumu oturum = new ImzaOturumu();
                oturum.lib = lib;
                oturum.hSession = hSession;
                oturum.slotID = kart.getSlotID();
                oturum.hKey = KartImzaCozumleyici.resolvePrivateKeyHandle(kart, hSession);
                oturum.keyType = anahtarTipiniBul(oturum);

                AKTIF_OTURUM = oturum;
                AKTIF_PIN_OZETI = pinOzeti(pin);
                return oturum;

            } catch (Exception e) {
                // On any failure the new session is logged out and closed before the exception is
                // rethrown, and AKTIF_OTURUM is not assigned on this path.
                try { lib.C_Logout(hSession); } catch (Exception ex) {}
                try { lib.C_CloseSession(hSession); } catch (Exception ex) {}
                throw e; 
            }
        }
    }

    /**
     * Signs with two C_Sign calls: the first, with a null buffer, asks for the signature length,
     * and the second fills a buffer of that size. EC keys sign the raw hash with CKM_ECDSA, and
     * all other keys sign the DigestInfo-wrapped hash with CKM_RSA_PKCS.
     */
    private static byte[] cekirdekImzala(ImzaOturumu oturum, byte[] hash) throws Exception {
        synchronized (PKCS11_LOCK) {
            IPkcs11 lib = oturum.lib;
            NativeLong err;
            boolean isEC = (oturum.keyType == CKK_EC);
            long mechCode = isEC ? CKM_ECDSA : CKM_RSA_PKCS;

            // 1. SIGN INIT
            IPkcs11.CK_MECHANISM mechanism = new IPkcs11.CK_MECHANISM(mechCode);
            err = lib.C_SignInit(oturum.hSession, mechanism, oturum.hKey);
            long resRaw = (NativeLong.SIZE == 8) ? err.longValue() : err.intValue();
            long res = HataYoneticisi.normalizeHataKodu(resRaw);
            // This nonzero code, and those from both C_Sign calls, are classified; only DEVAM_ET
            // lets signing go on.
            if (res != 0) loginHataAnaliziYap(res);

            // 2. WRAP (RSA İse)
            byte[] veri = isEC ? hash : wrapDigestInfoForRsa(hash);

            // 3. SIZE
            NativeLongByReference pLen = new NativeLongByReference();
            NativeLong errLen = lib.C_Sign(oturum.hSession, veri, new NativeLong(veri.length), null, pLen);
            long lenRaw = (NativeLong.SIZE == 8) ? errLen.longValue() : errLen.intValue();
            long lenRes = HataYoneticisi.normalizeHataKodu(lenRaw);
            if (lenRes != 0) loginHataAnaliziYap(lenRes);

            // 4. SIGN
            int boyut = pLen.getValue().intValue();
            // Falls back to a 512-byte buffer when the token reports no length. The final copy
            // trims the result to the length the second call writes back, for example 256 bytes
            // for a 2048-bit RSA key.
            if (boyut <= 0) boyut = 512;
            byte[] imza = new byte[boyut];

            err = lib.C_Sign(oturum.hSession, veri, new NativeLong(veri.length), imza, pLen);
            long signRaw = (NativeLong.SIZE == 8) ? err.longValue() : err.intValue();
            long signRes = HataYoneticisi.normalizeHataKodu(signRaw);
            if (signRes != 0) loginHataAnaliziYap(signRes);

            return Arrays.copyOf(imza, pLen.getValue().intValue());
        }
    }

    // --- YARDIMCI METOTLAR ---
    private static void oturumuZorlaKapatVeResetle() {
        // The finally block always clears both cached fields, even if closing throws. Removing the
        // library from INITED forces C_Initialize on the next session open.
        synchronized (PKCS11_LOCK) {
            if (AKTIF_OTURUM != null) {
                try {
                    IPkcs11 lib = AKTIF_OTURUM.lib;
                    if (lib != null) {
                        try { lib.C_CloseAllSessions(new NativeLong(AKTIF_OTURUM.slotID)); } catch(Exception e){}
                        try { lib.C_Finalize(null); } catch(Exception e){}
                        INITED.remove(lib);
                    }
                } catch(Exception e) {} finally { AKTIF_OTURUM = null; AKTIF_PIN_OZETI = null; }
            }
        }
    }

    private static byte[] pinOzeti(String pin) throws Exception {
        if (pin == null) return null;
        // Only this digest of the UTF-8 PIN bytes is kept for cache comparison, and a null PIN
        // gives a null digest.
        return MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8));
    }

    private static void loginHataAnaliziYap(long kod) throws Exception {
        long normKod = HataYoneticisi.normalizeHataKodu(kod);
        // The prefix of the thrown message carries the decision to imzala: FATAL_ stops the retry
        // loop, while RETRY_ and unknown actions let it reset and try again.
        HataYoneticisi.Aksiyon aksiyon = HataYoneticisi.kararVer(normKod);

        switch (aksiyon) {
            case DEVAM_ET:
                return;
            case DUR_FATAL:
                throw new Exception("FATAL_" + HataYoneticisi.hataEtiketi(normKod) + ": " + normKod);
            case TEKRAR_DENE:
                throw new Exception("RETRY_" + HataYoneticisi.hataEtiketi(normKod) + ": " + normKod);
            default:
                throw new Exception("RETRY_UNKNOWN: Tanımsız Hata (" + normKod + ")");
        }
    }

    private static void log(String msg,int tip) {
        // Writes nothing unless sign debug mode is on. Type 1 goes to standard output and any
        // other type to standard error, each prefixed with a dd.MM.yyyy HH:mm:ss timestamp.
        if (MotorAyarlari.isDebugModuSign()){
            String tarih = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
            if(tip==1) System.out.println(tarih+"-"+"[telraro-sign]:" + msg);
            else System.err.println(tarih+"-"+"[telraro-sign]:" + msg);
        }
    }

    private static long anahtarTipiniBul(ImzaOturumu oturum) {
        // Reads the key-type attribute into a buffer the size of a native long. If the call
        // throws, 0 is returned, which equals CKK_RSA, so cekirdekImzala uses the RSA mechanism.
        IPkcs11.CK_ATTRIBUTE[] tmpl = (IPkcs11.CK_ATTRIBUTE[]) new IPkcs11.CK_ATTRIBUTE().toArray(1);
        tmpl[0].type = new NativeLong(CKA_KEY_TYPE.longValue());
        tmpl[0].pValue = new Memory(NativeLong.SIZE);
        tmpl[0].ulValueLen = new NativeLong(NativeLong.SIZE);
        try {
            oturum.lib.C_GetAttributeValue(oturum.hSession, oturum.hKey, tmpl, new NativeLong(1));
            if (NativeLong.SIZE == 8) return tmpl[0].pValue.getLong(0);
            else return tmpl[0].pValue.getInt(0);
        } catch (Exception e) { return 0; }
    }

    private static void ensureInitialized(IPkcs11 lib) throws Exception {
        // Besides zero, a return of 0x191 from C_Initialize also counts as initialized. Any other
        // code throws and leaves the library unrecorded.
        if (INITED.containsKey(lib)) return;
        NativeLong rv = lib.C_Initialize(Pointer.NULL);
        long rvDeger = (NativeLong.SIZE == 8) ? rv.longValue() : rv.intValue();
        if (rvDeger != 0 && rvDeger != 0x191) {
            throw new Exception("Init Hata: " + rvDeger);
        }
        INITED.put(lib, true);
    }

    private static byte[] wrapDigestInfoForRsa(byte[] hash) throws Exception {
        if (hash == null) throw new Exception("Hash null");
        byte[] DI_SHA256 = hex("3031300d060960864801650304020105000420");
        byte[] DI_SHA384 = hex("3041300d060960864801650304020205000430");
        // The prefix is chosen by hash length only: 32 bytes take DI_SHA256, 48 take DI_SHA384,
        // and any other length throws. Each hex string has 38 digits, so a 32-byte hash becomes 19
        // + 32 = 51 bytes.
        byte[] prefix = (hash.length == 32) ? DI_SHA256 : (hash.length == 48 ? DI_SHA384 : null);
        if (prefix == null) throw new Exception("RSA hash boyutu geçersiz: " + hash.length);
        byte[] out = new byte[prefix.length + hash.length];
        System.arraycopy(prefix, 0, out, 0, prefix.length);
        System.arraycopy(hash, 0, out, prefix.length, hash.length);
        return out;
    }

    private static byte[] hex(String s) {
        int len = s.length();
        byte[] out = new byte[len / 2];
        // Parses each pair of hex digits into one byte, so the input must have an even number of
        // characters.
        for (int i = 0; i < len; i += 2) out[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
        return out;
    }
    /**
     * Belleği temizler ve oturumu sıfırlar.
     */
    public static void oturumuTazele() {
        // The lock is held through the reset, the garbage-collection request and the 200 ms pause,
        // so other threads cannot open or use a session meanwhile. An interrupt during the pause
        // is swallowed.
        synchronized (PKCS11_LOCK) {
            log("-Bakım: Oturum ve Bellek tazeleniyor...",1);
            // Mevcut oturumu zorla kapat
            oturumuZorlaKapatVeResetle();
            // Java Garbage Collector'ı tetikle
            System.gc();
            // Kısa bir bekleme
            try { Thread.sleep(200); } catch (InterruptedException e) {}
            log("-Bakım: Bakım Tamamland!",1);
        }
    }

    /**
     * PFX tipi sertifikadan gelen private key ile hash imzalar.
     * PKCS11 tarafındaki C_SignInit/C_Sign akışının PFX karşılığıdır.
     * EC ise ham hash imzalanır; RSA ise DigestInfo ile sarılır.
     */
    private static byte[] pfxImzala(IslemDurumu kart, byte[] hash) throws Exception {
        // These checks throw messages starting with FATAL_, the same prefix imzala treats as not
        // retryable.
        if (hash == null || hash.length == 0) throw new Exception("FATAL_PFX_HASH_NULL: Hash boş!");

        PrivateKey pk = kart.getPrivateKey();
        if (pk == null) throw new Exception("FATAL_PFX_KEY_NULL: PFX private key bellekte yok!");

        String algo = pk.getAlgorithm();
        // Any algorithm name containing EC, ignoring case, is treated as elliptic curve, and a
        // null name falls through to RSA.
        boolean isEC = algo != null && (algo.equalsIgnoreCase("EC") || algo.toUpperCase().contains("EC"));

        Signature sig;
        byte[] veri;
        if (isEC) {
            // NONEwithECDSA treats the given bytes as the digest, so the hash is passed unchanged.
            sig = Signature.getInstance("NONEwithECDSA");
            sig.initSign(pk);
            veri = hash; // ham hash, padding yok
        } else {
            // NONEwithRSA pads the supplied bytes with PKCS#1 v1.5 without hashing them, so the
            // DigestInfo wrapping is done here, as on the token path.
            sig = Signature.getInstance("NONEwithRSA");
            sig.initSign(pk);
            veri = wrapDigestInfoForRsa(hash);
        }
        sig.update(veri);
        byte[] result = sig.sign();
        log("-PFX İmza OK: " + result.length + " byte (" + (isEC ? "ECDSA" : "RSA") + ")",1);
        return result;
    }
}
