/*
 * Holds process-wide engine settings in static fields: debug switches, license and server values,
 * signature types, a version string and the PFX test options. Every field starts empty or false
 * until set. The debug switches have public setters, while the other setters are package-private.
 * String setters store an empty string for null, so those getters do not return null.
 * KartYoneticisi reads the debug switch, and PfxYukleyici reads the PFX test values.
 */
package telraro.cfg.Akillikart;

import java.util.ArrayList;
import java.util.List;

public final class MotorAyarlari {
    // --- STATIC DEĞİŞKENLER ---
    public static List<String> AKTIF_DLL_LISTESI = new ArrayList<>();
    public static List<String> AKTIF_KLASOR_LISTESI = new ArrayList<>();

    /**
     * Turns on the scan messages that KartYoneticisi prints.
     */
    private static boolean DEBUG_MODU = false; // Varsayılan


public static boolean isDebugModu() { return DEBUG_MODU; }
public static void setDebugModu(boolean v) { DEBUG_MODU = v; }


    /**
     * Separate switch with its own accessor pair; nothing in this class reads it.
     */
    private static boolean DEBUG_MODU_sign = false; // Varsayılan


public static boolean isDebugModuSign() { return DEBUG_MODU_sign; }
public static void setDebugModuSign(boolean v) { DEBUG_MODU_sign = v; }


    private static boolean DEBUG_MODU_app = false; // Varsayılan


public static boolean isDebugModuApp() { return DEBUG_MODU_app; }
public static void setDebugModuApp(boolean v) { DEBUG_MODU_app = v; }


    /**
     * String settings start as empty strings rather than null, which matches what the setters
     * store for null input.
     */
    private static String LISANS_UNVAN = "";
    private static String LISANS_SAHIBI = "";
    private static boolean SISTEM_AKTIF = false;
    private static String SUNUCU_URL = "";
    private static boolean HSM_MODU_AKTIF = false;
    private static boolean LISANS_TIPI = false;
    private static String LISANS_TARIH = "";
    private static boolean Online = false;
    private static String IMZA_TIPLERI = "";
    private static String START_TARIH = "";
    private static String Versiyon_json = "";

    // ayarlar.json -> pfx_test.*
    private static boolean PFX_TEST_AKTIF = false;
    /**
     * PfxYukleyici.yukle reads these: a blank path makes it fail, an empty PIN is used as it is,
     * and an empty alias means the first alias in the file is taken.
     */
    private static String PFX_TEST_DOSYA_YOLU = "";
    private static String PFX_TEST_PIN = "";
    private static String PFX_TEST_ALIAS = "";

    // --- Getter ve Setter'lar (Veriyi Buradan Al/Koy) ---

public static boolean isSistemAktif () {
        return SISTEM_AKTIF;
    }

public static String getSunucuUrl () {
        return SUNUCU_URL;
    }

    public static String getLisansSahibi() {
        return LISANS_SAHIBI;
    }

    public static String getLisansUnvan() {
        return LISANS_UNVAN;
    }

public static boolean isHsmModuAktif () {
        return HSM_MODU_AKTIF;
    }

    public static boolean isLisansTipi() {
        return LISANS_TIPI;
    }

    public static String getLisansTarih() {
        return LISANS_TARIH;
    }

    public static boolean isOnline() {
        return Online;
    }

    public static String getImzaTipleri() {
        return IMZA_TIPLERI;
    }

    public static String getStartTarih() {
        return START_TARIH;
    }

public static String getVersiyon_json () {
        return Versiyon_json;
    }

public static boolean isPfxTestAktif () {
        return PFX_TEST_AKTIF;
    }

public static String getPfxTestDosyaYolu () {
        return PFX_TEST_DOSYA_YOLU;
    }

public static String getPfxTestPin () {
        return PFX_TEST_PIN;
    }

public static String getPfxTestAlias () {
        return PFX_TEST_ALIAS;
    }

    /**
     * Package-private, so only this package can write the value. Null becomes an empty string here
     * and in every other String setter of the class.
     */
    static void setLisansTarih(String lisansTarih) {
        LISANS_TARIH = lisansTarih == null ? "" : lisansTarih;
    }

    static void setSistemAktif(boolean sistemAktif) {
        SISTEM_AKTIF = sistemAktif;
    }

    static void setSunucuUrl(String sunucuAdresi) {
        SUNUCU_URL = sunucuAdresi == null ? "" : sunucuAdresi;
    }

    static void setLisansSahibi(String lisansTC) {
        LISANS_SAHIBI = lisansTC == null ? "" : lisansTC;
    }

    static void setLisansUnvan(String lisansUnvan) {
        LISANS_UNVAN = lisansUnvan == null ? "" : lisansUnvan;
    }

    static void setHsmModuAktif(boolean hsmModuAktif) {
        HSM_MODU_AKTIF = hsmModuAktif;
    }

    static void setLisansTipi(boolean lisansTipi) {
        LISANS_TIPI = lisansTipi;
    }

    static void setOnline(boolean online) {
        Online = online;
    }

    static void setIMZA_TIPLERI(String imzaTipleri) {
        IMZA_TIPLERI = imzaTipleri == null ? "" : imzaTipleri;
    }

    static void setStartTarih(String startTarih) {
        START_TARIH = startTarih == null ? "" : startTarih;
    }

    static void setVersiyon_json(String versiyonJson) {
        Versiyon_json = versiyonJson == null ? "" : versiyonJson;
    }

    static void setPfxTestAktif(boolean pfxTestAktif) {
        PFX_TEST_AKTIF = pfxTestAktif;
    }

    static void setPfxTestDosyaYolu(String pfxTestDosyaYolu) {
        PFX_TEST_DOSYA_YOLU = pfxTestDosyaYolu == null ? "" : pfxTestDosyaYolu;
    }

    static void setPfxTestPin(String pfxTestPin) {
        PFX_TEST_PIN = pfxTestPin == null ? "" : pfxTestPin;
    }

    static void setPfxTestAlias(String pfxTestAlias) {
        PFX_TEST_ALIAS = pfxTestAlias == null ? "" : pfxTestAlias;
    }

    /**
     * The private constructor leaves the static members as the only way to use the class.
     */
    private MotorAyarlari() {
    }
}
