/*
 * Lists the certificates held on PKCS#11 tokens that one native driver can reach, and turns each
 * usable certificate into an IslemDurumu report. hsmSertifikalariniGetir loads the driver through
 * JNA, initializes it and asks how many slots have a token present. tarananSlotlariEkle then
 * fetches the slot IDs, and sertifikaGetir opens a session per slot and returns the first
 * certificate allowed to sign. parseSubject copies the holder name and serial number from that
 * certificate's subject. Every native handle and count is a C long, so each read and write
 * branches on NativeLong.SIZE, which is 4 or 8 depending on the platform.
 */
package telraro.cfg.Akillikart;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HsmYoneticisi {

    /**
     * Native attribute triple used in C_FindObjectsInit and C_GetAttributeValue templates; JNA
     * lays the fields out in the order getFieldOrder returns, which must match the C struct.
     */
    public static class CK_ATTRIBUTE extends Structure {
        public NativeLong type;
        public Pointer pValue;
        public NativeLong ulValueLen;

        public CK_ATTRIBUTE() {}
        
        /**
         * Builds a template entry whose value is a single C long, such as CKA_CLASS set to
         * CKO_CERTIFICATE; the buffer is NativeLong.SIZE bytes, and the value is narrowed to int
         * where a C long is 4 bytes.
         */
        public CK_ATTRIBUTE(long type, long value) {
            this.type = new NativeLong(type);
            this.ulValueLen = new NativeLong(NativeLong.SIZE); 
            this.pValue = new Memory(NativeLong.SIZE);
            if (NativeLong.SIZE == 4) this.pValue.setInt(0, (int) value);
            else this.pValue.setLong(0, value);
        }
        
        // Değeri boş öznitelik (önce uzunluğu sorgulamak için)
        public CK_ATTRIBUTE(long type) {
            this.type = new NativeLong(type);
            this.pValue = null;
            this.ulValueLen = new NativeLong(0);
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("type", "pValue", "ulValueLen");
        }
    }

    /**
     * JNA binding to the driver's exported functions; out parameters are raw Pointers to Memory
     * that the caller sizes as NativeLong.SIZE and reads back itself, and each return code is a
     * NativeLong where 0 means success.
     */
    public interface Pkcs11Lib extends Library {
        NativeLong C_Initialize(Pointer pInitArgs);
        NativeLong C_Finalize(Pointer pReserved);
        NativeLong C_GetSlotList(boolean tokenPresent, Pointer pSlotList, Pointer pulCount);
        NativeLong C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, Pointer notify, Pointer phSession);
        NativeLong C_CloseSession(NativeLong hSession);
        NativeLong C_FindObjectsInit(NativeLong hSession, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount);
        NativeLong C_FindObjects(NativeLong hSession, NativeLong[] phObject, NativeLong ulMaxObjectCount, Pointer pulObjectCount);
        NativeLong C_FindObjectsFinal(NativeLong hSession);
        NativeLong C_GetAttributeValue(NativeLong hSession, NativeLong hObject, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount);
    }

    /**
     * Returns one entry per slot whose token holds a signing certificate; a driver that cannot be
     * loaded, or any later failure, yields whatever was collected so far instead of throwing.
     */
    public static List<IslemDurumu> hsmSertifikalariniGetir(String dllYolu) {
        List<IslemDurumu> bulunanSertifikalar = new ArrayList<>();
        
        Pkcs11Lib pkcs11 = null;
        try {
            try {
                // Any Throwable while loading, such as a missing file or a library built for
                // another architecture, ends the call with the empty list.
                pkcs11 = Native.loadLibrary(dllYolu, Pkcs11Lib.class);
            } catch (Throwable t) {
                if (MotorAyarlari.isDebugModu()) System.err.println("HSM Sürücüsü yüklenemedi: " + dllYolu);
                return bulunanSertifikalar;
            }

            // Başlatma (Hata olsa bile devam et)
            try { pkcs11.C_Initialize(null); } catch (Exception ignored) {}

            // Slot Sayısını Al
            Memory pSlotCount = new Memory(NativeLong.SIZE);
            // With a null list pointer, C_GetSlotList only writes the number of slots with a token
            // into pSlotCount; the slot IDs are fetched in a second call once that count is known.
            pkcs11.C_GetSlotList(true, null, pSlotCount);
            long countLong = (NativeLong.SIZE == 4) ? pSlotCount.getInt(0) : pSlotCount.getLong(0);
            int slotSayisi = (int) countLong;

            // A count of zero means no token is present, so no further native calls are made.
            if (slotSayisi > 0) {
                // Bulunan her slot için sertifikaları çek ve listeye ekle
                tarananSlotlariEkle(pkcs11, slotSayisi, dllYolu, bulunanSertifikalar);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } 
        
        return bulunanSertifikalar; // Asla null dönmez, boş da olsa liste döner
    }

    /**
     * Second half of the two-call slot query: pSlotCount is seeded again with the count from the
     * first call so the driver knows the buffer holds slotCount entries. Any exception stops the
     * loop but keeps the entries already added to liste.
     */
    private static void tarananSlotlariEkle(Pkcs11Lib pkcs11, int slotCount, String dllPath, List<IslemDurumu> liste) {
        try {
            Memory pSlotCount = new Memory(NativeLong.SIZE);
            if (NativeLong.SIZE == 4) pSlotCount.setInt(0, slotCount); else pSlotCount.setLong(0, slotCount);
            
            NativeLong[] slotList = new NativeLong[slotCount];
            Pointer pSlotList = new Memory(slotCount * NativeLong.SIZE);
            pkcs11.C_GetSlotList(true, pSlotList, pSlotCount);

            for (int i = 0; i < slotCount; i++) {
                // Entries are packed C longs, so slot i sits at byte i*4 or i*8; for example, with
                // 8-byte longs the third slot is read at offset 16.
                if (NativeLong.SIZE == 4) slotList[i] = new NativeLong(pSlotList.getInt(i * 4));
                else slotList[i] = new NativeLong(pSlotList.getLong(i * 8));
            }

            for (NativeLong slotID : slotList) {
                // A slot whose token has no signing certificate, or whose session cannot be
                // opened, returns null and adds nothing.
                X509Certificate cert = sertifikaGetir(pkcs11, slotID);
                if (cert != null) {
                    // HSM bulunduğunda IslemDurumu nesnesi oluşturuyoruz
                    IslemDurumu hsmBilgisi = new IslemDurumu();
                    hsmBilgisi.setKullanilanDll(dllPath);
                    hsmBilgisi.setSlotID(slotID.longValue());
                    hsmBilgisi.setDurum(IslemDurumu.DurumKodu.BASARILI);
                    hsmBilgisi.setSertifika(cert);
                    
                    
                    // İsim/Kimlik Parse Etme
                    parseSubject(cert, hsmBilgisi);
                    
                    // The card type label is the same for every entry found through this path.
                    hsmBilgisi.setKartTipi("HSM / KURUMSAL");
                    liste.add(hsmBilgisi);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens a session on the slot, finds up to 10 certificate objects and returns the first one
     * whose KeyUsage has digitalSignature or nonRepudiation set. Certificates without a KeyUsage
     * extension are skipped, any exception returns null, and the finally block closes the session.
     */
    private static X509Certificate sertifikaGetir(Pkcs11Lib pkcs11, NativeLong slotID) {
        NativeLong hSession = new NativeLong(0);
        try {
            Memory pSessionHandle = new Memory(NativeLong.SIZE);
            NativeLong rv = pkcs11.C_OpenSession(slotID, new NativeLong(4), null, null, pSessionHandle);
            
            // A nonzero return value is a PKCS#11 error code, and in that case the handle in
            // pSessionHandle is not read.
            if (rv.longValue() != 0) return null; // Oturum açılamadıysa geç

            long sessionVal = (NativeLong.SIZE == 4) ? pSessionHandle.getInt(0) : pSessionHandle.getLong(0);
            hSession = new NativeLong(sessionVal);

            CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
            template[0] = new CK_ATTRIBUTE(KartImzaCozumleyici.CKA_CLASS, KartImzaCozumleyici.CKO_CERTIFICATE);
            
            // The template matches objects whose CKA_CLASS equals CKO_CERTIFICATE; the Init,
            // FindObjects and Final calls run in that order on the same session.
            pkcs11.C_FindObjectsInit(hSession, template, new NativeLong(1));

            NativeLong[] hObject = new NativeLong[10];
            Memory pObjCount = new Memory(NativeLong.SIZE);
            pkcs11.C_FindObjects(hSession, hObject, new NativeLong(10), pObjCount);
            pkcs11.C_FindObjectsFinal(hSession); // Arama bitti

            // objCount is bounded by the 10 passed as ulMaxObjectCount, which matches the size of
            // hObject.
            int objCount = (NativeLong.SIZE == 4) ? pObjCount.getInt(0) : (int) pObjCount.getLong(0);

            for (int i = 0; i < objCount; i++) {
                CK_ATTRIBUTE[] attrTemplate = new CK_ATTRIBUTE[1];
                attrTemplate[0] = new CK_ATTRIBUTE(KartImzaCozumleyici.CKA_VALUE);
                
                // With pValue null, this first call only reports the value's byte length in
                // ulValueLen, which JNA reads back into the structure; the second call, given a
                // buffer of that size, receives the DER bytes.
                pkcs11.C_GetAttributeValue(hSession, hObject[i], attrTemplate, new NativeLong(1));
                long dataLen = attrTemplate[0].ulValueLen.longValue();

                if (dataLen > 0) {
                    attrTemplate[0].pValue = new Memory(dataLen);
                    pkcs11.C_GetAttributeValue(hSession, hObject[i], attrTemplate, new NativeLong(1));
                    
                    byte[] certBytes = attrTemplate[0].pValue.getByteArray(0, (int) dataLen);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
                    
                    boolean[] keyUsage = cert.getKeyUsage();
                    // keyUsage indexes follow X.509 order: 0 is digitalSignature and 1 is
                    // nonRepudiation.
                    if (keyUsage != null && (keyUsage[0] || keyUsage[1])) {
                        pkcs11.C_CloseSession(hSession);
                        return cert;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            try { pkcs11.C_CloseSession(hSession); } catch (Exception e) {}
        }
    }

    /**
     * Reads the name and ID number from the subject DN in RFC 1779 form, split on commas. A CN
     * value has its double quotes removed, and the serial number prefix is cut by its length:
     * "SERIALNUMBER=123" minus 13 characters gives "123", and "OID.2.5.4.5=123" minus 12 gives
     * "123". If both forms appear, the later one wins, and an exception stops parsing while
     * keeping fields already set.
     */
    private static void parseSubject(X509Certificate cert, IslemDurumu rapor) {
        try {
            String dn = cert.getSubjectX500Principal().getName("RFC1779");
            for (String p : dn.split(",")) {
                String t = p.trim();
                if (t.startsWith("CN=")) rapor.setAdSoyad(t.substring(3).replace("\"", ""));
                else if (t.startsWith("SERIALNUMBER=")) rapor.setKimlikNo(t.substring(13));
                else if (t.startsWith("OID.2.5.4.5=")) rapor.setKimlikNo(t.substring(12));
            }
        } catch (Exception e) {}
    }
}
