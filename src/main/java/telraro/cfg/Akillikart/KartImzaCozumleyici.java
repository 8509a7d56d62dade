/*
 * Finds the private key object that pairs with a chosen certificate on a token, using a session
 * that is already open. resolvePrivateKeyHandle finds the certificate object whose stored DER
 * bytes equal the chosen certificate, reads that object's CKA_ID, and searches for a private key
 * carrying the same CKA_ID. If the certificate object is not found, it falls back to the first
 * private key the session returns. Every search follows the Init, FindObjects, Final order with
 * contiguous templates from Structure.toArray, and getAttributeValue performs the
 * length-then-value read.
 */
package telraro.cfg.Akillikart;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.Arrays;

public class KartImzaCozumleyici {

    /**
     * PKCS#11 object class and attribute type identifiers, stored as Java long and written into
     * C-long buffers when used in templates.
     */
    public static final long CKO_CERTIFICATE = 0x00000001;
    public static final long CKO_PRIVATE_KEY = 0x00000003;
    public static final long CKA_CLASS     = 0x00000000;
    public static final long CKA_VALUE     = 0x00000011;
    public static final long CKA_ID      = 0x00000102; // Bağlantı için gereken anahtar

    /**
     * Seçilen sertifikaya en uygun Private Key Handle'ı bulur.
     */
    public static NativeLong resolvePrivateKeyHandle(IslemDurumu kart, NativeLong hSession) throws Exception {
        IPkcs11 lib = (IPkcs11) kart.getAktifKutuphane();
        // The comparison is byte for byte against this DER encoding, so the token must store
        // exactly the same encoding.
        byte[] arananDer = kart.getSertifika().getEncoded();
        
        // 1. ADIM: Elimizdeki sertifikayı bulup ID'sini (CKA_ID) alacağız
        
        NativeLong hCert = findCertificateObject(lib, hSession, arananDer);
        if (hCert == null) {
            // Eğer sertifika objesi bulunamazsa, ilk anahtarı döndür (Yedek Plan)
            System.out.println("[UYARI] Sertifika nesnesi bulunamadı, varsayılan anahtar deneniyor...");
            return findFirstPrivateKey(lib, hSession);
        }
        
        // 2. ADIM: Sertifikanın CKA_ID değerini oku
        byte[] objectID = getAttributeValue(lib, hSession, hCert, CKA_ID);
        if (objectID == null) {
            throw new Exception("Sertifikanın CKA_ID değeri okunamadı!");
        }


        
        // 3. ADIM: O ID'ye sahip Private Key'i bul
        NativeLong hKey = findPrivateKeyByID(lib, hSession, objectID);
        if (hKey == null) {
            throw new Exception("Bu sertifikaya ait Private Key (CKA_ID eşleşen) bulunamadı!");
        }

  
        return hKey;
    }

    // --- Yardımcı Fonksiyonlar ---

    private static NativeLong findCertificateObject(IPkcs11 lib, NativeLong hSession, byte[] arananDer) throws Exception {
        IPkcs11.CK_ATTRIBUTE[] template = (IPkcs11.CK_ATTRIBUTE[]) new IPkcs11.CK_ATTRIBUTE().toArray(1);
        template[0].type = new NativeLong(CKA_CLASS);
        template[0].pValue = new Memory(NativeLong.SIZE);
        // The class value is written at the width of a C long, matching the ulValueLen set just
        // below.
        if(NativeLong.SIZE == 8) template[0].pValue.setLong(0, CKO_CERTIFICATE); else template[0].pValue.setInt(0, (int)CKO_CERTIFICATE);
        template[0].ulValueLen = new NativeLong(NativeLong.SIZE);

        lib.C_FindObjectsInit(hSession, template, new NativeLong(1));
        NativeLong[] handles = new NativeLong[20];
        NativeLongByReference pulCount = new NativeLongByReference();
        lib.C_FindObjects(hSession, handles, new NativeLong(20), pulCount);
        lib.C_FindObjectsFinal(hSession);

        int count = pulCount.getValue().intValue();
        for(int i=0; i<count; i++) {
            byte[] certValue = getAttributeValue(lib, hSession, handles[i], CKA_VALUE);
            if(Arrays.equals(certValue, arananDer)) return handles[i];
        }
        return null;
    }

    /**
     * Both template entries must match: the class must be CKO_PRIVATE_KEY, and CKA_ID must equal
     * id byte for byte. Only one handle is requested, so when several keys match, the first one
     * the driver returns is used.
     */
    private static NativeLong findPrivateKeyByID(IPkcs11 lib, NativeLong hSession, byte[] id) throws Exception {
        IPkcs11.CK_ATTRIBUTE[] template = (IPkcs11.CK_ATTRIBUTE[]) new IPkcs11.CK_ATTRIBUTE().toArray(2);
        template[0].type = new NativeLong(CKA_CLASS);
        template[0].pValue = new Memory(NativeLong.SIZE);
        if(NativeLong.SIZE == 8) template[0].pValue.setLong(0, CKO_PRIVATE_KEY); else template[0].pValue.setInt(0, (int)CKO_PRIVATE_KEY);
        template[0].ulValueLen = new NativeLong(NativeLong.SIZE);

        template[1].type = new NativeLong(CKA_ID);
        // The id length sets both the buffer size and ulValueLen; for example, a 20-byte ID
        // allocates 20 bytes and sends a length of 20.
        template[1].pValue = new Memory(id.length);
        template[1].pValue.write(0, id, 0, id.length);
        template[1].ulValueLen = new NativeLong(id.length);

        lib.C_FindObjectsInit(hSession, template, new NativeLong(2));
        NativeLong[] handles = new NativeLong[1];
        NativeLongByReference pulCount = new NativeLongByReference();
        lib.C_FindObjects(hSession, handles, new NativeLong(1), pulCount);
        lib.C_FindObjectsFinal(hSession);

        if(pulCount.getValue().intValue() > 0) return handles[0];
        return null;
    }
    
    /**
     * Used only when the certificate object is missing; throws rather than returning null when the
     * session shows no private key.
     */
    private static NativeLong findFirstPrivateKey(IPkcs11 lib, NativeLong hSession) throws Exception {
        IPkcs11.CK_ATTRIBUTE[] template = (IPkcs11.CK_ATTRIBUTE[]) new IPkcs11.CK_ATTRIBUTE().toArray(1);
        template[0].type = new NativeLong(CKA_CLASS);
        template[0].pValue = new Memory(NativeLong.SIZE);
        if(NativeLong.SIZE == 8) template[0].pValue.setLong(0, CKO_PRIVATE_KEY); else template[0].pValue.setInt(0, (int)CKO_PRIVATE_KEY);
        template[0].ulValueLen = new NativeLong(NativeLong.SIZE);

        lib.C_FindObjectsInit(hSession, template, new NativeLong(1));
        NativeLong[] handles = new NativeLong[1];
        NativeLongByReference pulCount = new NativeLongByReference();
        lib.C_FindObjects(hSession, handles, new NativeLong(1), pulCount);
        lib.C_FindObjectsFinal(hSession);

        if(pulCount.getValue().intValue() > 0) return handles[0];
        throw new Exception("Kartta hiç Private Key bulunamadı.");
    }

    /**
     * Makes two calls: first with a null pointer so the driver writes only the value length, then
     * with a buffer of that length to receive the bytes. A nonzero return code from either call,
     * or any exception, gives null. resolvePrivateKeyHandle turns that null into an exception,
     * while findCertificateObject simply skips the object.
     */
    private static byte[] getAttributeValue(IPkcs11 lib, NativeLong hSession, NativeLong hObject, long type) {
        try {
            IPkcs11.CK_ATTRIBUTE[] attr = (IPkcs11.CK_ATTRIBUTE[]) new IPkcs11.CK_ATTRIBUTE().toArray(1);
            attr[0].type = new NativeLong(type);
            attr[0].pValue = null;
            attr[0].ulValueLen = new NativeLong(0);
            if(lib.C_GetAttributeValue(hSession, hObject, attr, new NativeLong(1)).longValue() != 0) return null;
            int len = attr[0].ulValueLen.intValue();
            attr[0].pValue = new Memory(len);
            if(lib.C_GetAttributeValue(hSession, hObject, attr, new NativeLong(1)).longValue() != 0) return null;
            return attr[0].pValue.getByteArray(0, len);
        } catch(Exception e) { return null; }
    }
}
