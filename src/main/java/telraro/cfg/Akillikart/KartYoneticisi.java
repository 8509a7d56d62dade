/*
 * Finds signing certificates on smart cards by loading each PKCS#11 driver named by
 * KartSurucuListesi through JNA, walking the slots that have a token, opening a session per slot
 * and reading its certificate objects. tumKartlariListele calls tara once per driver and passes
 * all of them one serial-number set, so a certificate reached through two drivers is reported
 * once. sertifikalariGetir filters by key usage, labels the card type and fills one IslemDurumu
 * per certificate. tokenVarMi later checks that a stored driver and slot still show a token.
 */
package telraro.cfg.Akillikart;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class KartYoneticisi {

    /**
     * Object class and attribute type numbers from the PKCS#11 standard, passed as CK_ULONG values
     * in the search and attribute templates.
     */
    private static final long CKO_CERTIFICATE = 1L;
    private static final long CKA_CLASS = 0L;
    private static final long CKA_VALUE = 0x11L;

    /**
     * checkOID searches for these strings as plain text, and the first one found decides the card
     * type label.
     */
    private static final String OID_MALIMUHUR = "2.16.792.1.2.1.1.5.7.4.1";
    private static final String OID_NES = "2.16.792.1.2.1.1.5.7.1.1";

    /**
     * Runs a full scan of every driver, so it costs as much as tumKartlariListele; it is true when
     * at least one accepted certificate was found.
     */
    public static boolean kartTakiliMi() {
        return !tumKartlariListele().isEmpty();
    }

    /**
     * Returns the first accepted certificate, in driver-list order and then slot order, or null
     * when none was found.
     */
    public static IslemDurumu kartTakipEt() {
        List<IslemDurumu> bulunanlar = tumKartlariListele();
        return bulunanlar.isEmpty() ? null : bulunanlar.get(0);
    }

    /**
     * Şifrelenmiş PIN'i AESSifreleme ile çözer ve açık metin PIN'i döner.
     */
    public static String PinCoz(String Pingelen) throws Exception {
        // Any failure from AESSifreleme.coz, of whatever kind, is replaced by one generic
        // Exception with a fixed message.
        try {
            return AESSifreleme.coz(Pingelen);
        } catch (Exception e) {
            throw new Exception("Lisans anahtari gecersiz! (Algoritma Hatasi)");
        }
    }

    public static List<IslemDurumu> tumKartlariListele() {
        List<IslemDurumu> bulunanKartlar = new ArrayList<>();
        List<String> suruculer = KartSurucuListesi.getSuruculer();
        // tara receives this one set for every driver, so a serial number already reported through
        // an earlier driver is skipped later.
        Set<String> eklenenSeriNolar = new HashSet<>();

        // With no drivers configured, the method returns an empty list and prints no debug banner.
        if (suruculer.isEmpty()) {
            return bulunanKartlar;
        }
        if (MotorAyarlari.isDebugModu()) {
            System.out.println("\n[KART YÖNETİCİSİ] Kartlar taranıyor...");
        }

        for (String dllYolu : suruculer) {
            bulunanKartlar.addAll(tara(dllYolu, eklenenSeriNolar));
        }
        return bulunanKartlar;
    }

    /**
     * Every Throwable, including a library that fails to load, ends the scan of this driver
     * silently and returns the entries gathered so far.
     */
    public static List<IslemDurumu> tara(String dllYolu, Set<String> eklenenSeriNolar) {
        List<IslemDurumu> bulunanKartlar = new ArrayList<>();
        IPkcs11 pkcs11 = null;
        try {
            // A POINTER_SIZE of 8 means a 64-bit JVM. A full path into SysWOW64 is skipped on a
            // 64-bit JVM, and a full path into System32 is skipped on a 32-bit JVM. A bare file
            // name is not checked and goes to the normal library search.
            boolean is64 = Native.POINTER_SIZE == 8;
            if (dllYolu.contains("/") || dllYolu.contains("\\")) {
                if (is64 && dllYolu.contains("SysWOW64")) {
                    return bulunanKartlar;
                }
                if (!is64 && dllYolu.contains("System32")) {
                    return bulunanKartlar;
                }
            }

            pkcs11 = Native.load(dllYolu, IPkcs11.class);

            // Initialize'i dene; hata olsa bile devam et
            try {
                // Only a thrown Java exception is ignored here, and the return value is not
                // checked, so the slot query runs either way.
                pkcs11.C_Initialize(Pointer.NULL);
            } catch (Exception ignored) {
            }

            NativeLongByReference pCount = new NativeLongByReference();
            // The first call passes a null buffer and only asks how many slots have a token
            // present (the true argument); the second call fills an array of that size. Example: a
            // count of 2 allocates two entries, and the loop then tries to open two sessions.
            long err = pkcs11.C_GetSlotList(true, (Pointer) null, pCount).longValue();
            if (err != 0) {
                return bulunanKartlar;
            }

            int slotCount = pCount.getValue().intValue();
            if (slotCount > 0) {
                NativeLong[] slots = new NativeLong[slotCount];
                pkcs11.C_GetSlotList(true, slots, pCount);

                for (NativeLong slotID : slots) {
                    NativeLongByReference pSession = new NativeLongByReference();
                    // A slot whose session cannot be opened is skipped. The finally block closes
                    // the session even if reading its certificates throws.
                    if (pkcs11.C_OpenSession(slotID, new NativeLong(4), null, null, pSession).longValue() == 0) {
                        NativeLong hSession = pSession.getValue();
                        try {
                            bulunanKartlar.addAll(sertifikalariGetir(pkcs11, hSession, slotID.longValue(), dllYolu, eklenenSeriNolar));
                        } finally {
                            pkcs11.C_CloseSession(hSession);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        return bulunanKartlar;
    }

    /**
     * Returns one IslemDurumu per accepted certificate and records each accepted serial number in
     * eklenenSeriNolar. An exception prints its stack trace and returns the entries made so far.
     */
    private static List<IslemDurumu> sertifikalariGetir(IPkcs11 lib, NativeLong hSession, long slotID, String driverPath, Set<String> eklenenSeriNolar) {
        List<IslemDurumu> liste = new ArrayList<>();
        try {
            // The single search attribute is class equals certificate. Its value is written as 8
            // or 4 bytes to match the width of a native CK_ULONG given by NativeLong.SIZE.
            IPkcs11.CK_ATTRIBUTE[] template = (IPkcs11.CK_ATTRIBUTE[]) new IPkcs11.CK_ATTRIBUTE().toArray(1);
            template[0].type = new NativeLong(CKA_CLASS);

            template[0].pValue = new Memory(NativeLong.SIZE);
            if (NativeLong.SIZE == 8) {
                template[0].pValue.setLong(0, CKO_CERTIFICATE);
            } else {
                template[0].pValue.setInt(0, (int) CKO_CERTIFICATE);
            }
            template[0].ulValueLen = new NativeLong(NativeLong.SIZE);

            lib.C_FindObjectsInit(hSession, template, new NativeLong(1));
            // A single C_FindObjects call has room for 10 handles, so at most 10 certificate
            // objects per token are examined. The search is finalised before any attribute is
            // read.
            NativeLong[] handles = new NativeLong[10];
            NativeLongByReference pulCount = new NativeLongByReference();
            lib.C_FindObjects(hSession, handles, new NativeLong(10), pulCount);
            lib.C_FindObjectsFinal(hSession);

            int count = pulCount.getValue().intValue();
            for (int i = 0; i < count; i++) {
                NativeLong hCert = handles[i];
                // Attributes are read in two steps. The first C_GetAttributeValue, with a null
                // buffer, returns the DER length in ulValueLen; a buffer of that length is then
                // allocated, and the same call fills it.
                IPkcs11.CK_ATTRIBUTE[] attr = (IPkcs11.CK_ATTRIBUTE[]) new IPkcs11.CK_ATTRIBUTE().toArray(1);
                attr[0].type = new NativeLong(CKA_VALUE);
                attr[0].pValue = null;
                attr[0].ulValueLen = new NativeLong(0);

                if (lib.C_GetAttributeValue(hSession, hCert, attr, new NativeLong(1)).longValue() == 0) {
                    int dataLen = attr[0].ulValueLen.intValue();
                    attr[0].pValue = new Memory(dataLen);
                    if (lib.C_GetAttributeValue(hSession, hCert, attr, new NativeLong(1)).longValue() == 0) {
                        byte[] certData = attr[0].pValue.getByteArray(0, dataLen);
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certData));

                        // getKeyUsage uses X.509 order: 0 digitalSignature, 1 nonRepudiation, 2
                        // keyEncipherment, 3 dataEncipherment. A certificate with either
                        // encipherment bit is dropped even if it can also sign, and one with
                        // neither of the first two bits is dropped as well. A null array (no key
                        // usage extension) lets it through.
                        boolean[] ku = cert.getKeyUsage();
                        if (ku != null) {
                            if ((ku.length > 2 && ku[2]) || (ku.length > 3 && ku[3])) {
                                if (MotorAyarlari.isDebugModu()) {
                                    System.out.println("   -> [İPTAL] Şifreleme sertifikası atlandı: " + cert.getSerialNumber());
                                }
                                continue;
                            }
                            // İmza veya inkar edilemezlik kullanımı olmayan sertifikaları atla
                            if (!((ku.length > 0 && ku[0]) || (ku.length > 1 && ku[1]))) {
                                continue;
                            }
                        }

                        // The decimal serial number is the duplicate key. A null set turns the
                        // duplicate check off.
                        String seriNo = cert.getSerialNumber().toString();
                        if (eklenenSeriNolar != null) {
                            if (eklenenSeriNolar.contains(seriNo)) {
                                continue;
                            } else {
                                eklenenSeriNolar.add(seriNo);
                            }
                        }

                        IslemDurumu kart = new IslemDurumu();
                        kart.setSlotID(slotID);
                        // driverPath is stored both as the driver path and as kullanilanDll, which
                        // tokenVarMi(IslemDurumu) reads back together with the slot.
                        kart.setAktifKutuphane(lib);
                        kart.setDriverPath(driverPath);
                        kart.setSertifika(cert);
                        kart.setDurum(IslemDurumu.DurumKodu.BASARILI);
                        kart.setMesaj("Kart Hazır");
                        kart.setKullanilanDll(driverPath);

                        // If neither OID is found, the key algorithm decides: EC gives the mali
                        // mühür label, and every other algorithm, not only RSA, gets the RSA
                        // e-imza label.
                        if (checkOID(cert, OID_MALIMUHUR)) {
                            kart.setKartTipi("KURUMSAL MALİ MÜHÜR");
                        } else if (checkOID(cert, OID_NES)) {
                            kart.setKartTipi("NİTELİKLİ E-İMZA");
                        } else {
                            String algo = cert.getPublicKey().getAlgorithm();
                            kart.setKartTipi("EC".equals(algo) ? "Mali Mühür (EC)" : "E-İmza (RSA)");
                        }

                        parseSubject(cert, kart);
                        if (MotorAyarlari.isDebugModu()) {
                            System.out.println("   -> [KAZANAN] Listeye Alındı: " + seriNo + " (" + kart.getKartTipi() + ")");
                        }
                        liste.add(kart);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return liste;
    }

    /**
     * Splits the RFC 1779 subject on every comma. CN gives the name with quotes removed;
     * SERIALNUMBER or OID.2.5.4.5 gives the identity number, and a later match overwrites an
     * earlier one. Example: CN="A B", SERIALNUMBER=123 gives name A B and number 123. If no name
     * is set, the whole string is used; any exception sets Okunamadı.
     */
    private static void parseSubject(X509Certificate cert, IslemDurumu rapor) {
        try {
            String dn = cert.getSubjectX500Principal().getName("RFC1779");
            for (String p : dn.split(",")) {
                String t = p.trim();
                String upper = t.toUpperCase(Locale.ENGLISH);
                if (upper.startsWith("CN=")) {
                    // The offsets 3, 13 and 12 are the lengths of the three prefixes. The match
                    // ignores case, but each value keeps its own case.
                    rapor.setAdSoyad(t.substring(3).replace("\"", ""));
                } else if (upper.startsWith("SERIALNUMBER=")) {
                    rapor.setKimlikNo(t.substring(13));
                } else if (upper.startsWith("OID.2.5.4.5=")) {
                    rapor.setKimlikNo(t.substring(12));
                }
            }
            if (rapor.getAdSoyad() == null) {
                rapor.setAdSoyad(dn);
            }
        } catch (Exception e) {
            rapor.setAdSoyad("Okunamadı");
        }
    }

    /**
     * A match anywhere in the certificate's toString text counts, in any field or extension.
     */
    private static boolean checkOID(X509Certificate cert, String targetOID) {
        try {
            return cert.toString().contains(targetOID);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reloads the driver and reports whether the given slot currently lists a token. It returns
     * false instead of throwing for an empty path, a negative slot, a non-zero driver result or
     * any Throwable.
     */
    public static boolean tokenVarMi(String dllYolu, long slotId) {
        if (dllYolu == null || dllYolu.trim().isEmpty()) {
            return false;
        }
        if (slotId < 0) {
            return false;
        }

        IPkcs11 pkcs11 = null;
        try {
            pkcs11 = Native.load(dllYolu, IPkcs11.class);
            try {
                pkcs11.C_Initialize(Pointer.NULL);
            } catch (Exception ignored) {
            }

            NativeLongByReference pulCount = new NativeLongByReference();
            if (pkcs11.C_GetSlotList(true, (Pointer) null, pulCount).longValue() != 0) {
                return false;
            }

            int count = pulCount.getValue().intValue();
            if (count <= 0) {
                return false;
            }

            NativeLong[] slots = new NativeLong[count];
            if (pkcs11.C_GetSlotList(true, slots, pulCount).longValue() != 0) {
                return false;
            }

            for (NativeLong s : slots) {
                if (s.longValue() == slotId) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A PFX result from PfxYukleyici carries slot -1, so this method returns false for it.
     */
    public static boolean tokenVarMi(IslemDurumu secili) {
        if (secili == null) {
            return false;
        }
        return tokenVarMi(secili.getKullanilanDll(), secili.getSlotID());
    }
}
