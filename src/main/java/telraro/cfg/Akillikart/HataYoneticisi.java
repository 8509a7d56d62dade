/*
 * Maps native error codes to an action and a label using rules read by hand from a settings JSON
 * file, with no JSON library. ayarlariYukle stores the path and reads the file. It strips "//"
 * comments, pushes log-debug and pfx_test settings and the config version into MotorAyarlari,
 * rebuilds the label map, and then replaces the FATAL, RETRY and IGNORE code sets. Before any
 * load, the static initializer seeds a few FATAL defaults, and they remain if the file is missing
 * or has no hata_kurallari block. Codes read from the file and codes looked up both pass through
 * normalizeHataKodu, so signed and unsigned 32-bit forms of a code match.
 */
package telraro.cfg.Akillikart;

import com.sun.jna.NativeLong;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bu sınıf, uygulamanın hata kodlarına göre karar mekanizmasını yönetir.
 * Görevleri:
 * 1. Gelen hata kodlarını JSON ayarlarındaki kurallara göre sınıflandırır.
 * 2. Uygulamanın nasıl davranacağına karar verir (Durdur, Tekrar Dene, Devam Et).
 */
public class HataYoneticisi {

    // --- HAREKET TİPLERİ (ENUM) ---
    // Sınıf dışına sadece bu kategori döner. Uygulama bunu bilmek zorunda değil.
    public enum Aksiyon {
        DEVAM_ET,     // İşlemi başarılı say veya yoksay
        DUR_FATAL,    // Kritik donanım hatası, süreçleri durdur
        TEKRAR_DENE,  // Bağlantı koptu, geçici anlık hata vs.
        BILINMEYEN    // Listede yok
    }

    // --- KATEGORİLER ---
    private static final Set<Long> FATAL_CODES = new HashSet<>();
    private static final Set<Long> RETRY_CODES = new HashSet<>();
    private static final Set<Long> IGNORE_CODES = new HashSet<>();
    /**
     * Keyed by normalized code. If the same code appears under two labels, the one read later
     * overwrites the earlier.
     */
    private static final Map<Long, String> ETIKET_MAP = new HashMap<>();

    // --- DOSYA YOLU ---
    // Varsayılan olarak çalışma dizinindeki ayarlar.json
    public static String DOSYA_YOLU = "ayarlar.json";

    // --- BAŞLATICI ---
    // Harici uygulama bu metodu çağırarak JSON dosyasını sisteme tanıtır.
    public static void ayarlariYukle(String tamYol) {
        // The path has to be set first because dosyadanOku reads the shared static field, not a
        // parameter.
        DOSYA_YOLU = tamYol;
        dosyadanOku();
    }

    // --- METADATA OKUMA MOTORU ---
    private static void dosyadanOku() {
        try {
        	
        	
        	// The timestamp is computed once and used as the prefix for every log line of this
        	// load.
        	String Localdate =   LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));

            File f = new File(DOSYA_YOLU);

            // Dosya yoksa varsayılanlarla devam et (Sınıf çökmesin)
            if (!f.exists()) {
            	// Returning here leaves the code sets, labels and MotorAyarlari exactly as they
            	// were, whether defaults or a previous load.
            	System.err.println(Localdate+"-"+"[imzalamagitsin-token]:"+"Dosya bulunamadi: " + DOSYA_YOLU + " (Varsayilanlar aktif)");
                return;
            }

            String icerik = new String(Files.readAllBytes(f.toPath()), "UTF-8");

            // Removes everything from any "//" to the end of its line, including inside quoted
            // values, so a value containing "//" loses the rest of that line.
            icerik = icerik.replaceAll("//.*", "");

            // These settings are applied before the hata_kurallari check, so they take effect even
            // when the rules block is absent.
            logDebugModeOkuVeUygula(icerik, Localdate);
            pfxTestYukle(icerik, Localdate);
            etiketleriYukle(icerik);
           MotorAyarlari.setVersiyon_json( localJsonVersiyonOku(icerik));
            // hata_kurallari bloğunu al
            String blok = blokBul(icerik, "\"hata_kurallari\"");
            // Without a rules block the sets stay untouched. When the block exists, all three sets
            // are cleared before refilling, so a reload replaces the defaults and earlier codes
            // instead of merging with them.
            if (blok == null) return;

            // Önceki listeleri temizle (Reload durumu için)
            FATAL_CODES.clear();
            RETRY_CODES.clear();
            IGNORE_CODES.clear();

            // Listeleri doldur
            doldur(FATAL_CODES, listeBul(blok, "\"FATAL\""));
            // listeBul gives null for a missing key and doldur ignores null, so a category left
            // out of the file ends up empty.
            doldur(RETRY_CODES, listeBul(blok, "\"RETRY\""));
            doldur(IGNORE_CODES, listeBul(blok, "\"IGNORE\""));

            
            System.err.println(Localdate+"-"+"[imzalamagitsin-token]:"+"Kurallar güncellendi! (" + FATAL_CODES.size() + " Fatal, " + RETRY_CODES.size() + " Retry)");

        } catch (Exception e) {
            // Steps completed before the exception stay applied, for example debug flags set
            // before a later parse error.
            e.printStackTrace();
        }
    }

    /**
     * Finds the "config" block, then the first "version" key in it, and returns the trimmed text
     * between the first two quotes after the following colon. For example, "version": " 1.2 "
     * gives "1.2". Any missing piece or exception gives null.
     */
    public static String localJsonVersiyonOku(String icerik) {
        try {
            String cfgBlok = blokBul(icerik, "\"config\"");
            if (cfgBlok == null) return null;

            int i = cfgBlok.indexOf("\"version\"");
            if (i == -1) return null;

            int colon = cfgBlok.indexOf(":", i);
            if (colon == -1) return null;

            int q1 = cfgBlok.indexOf("\"", colon);
            if (q1 == -1) return null;
            int q2 = cfgBlok.indexOf("\"", q1 + 1);
            if (q2 == -1) return null;

            return cfgBlok.substring(q1 + 1, q2).trim();
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * The label map is cleared only when the block exists, so a file without hata_etiketleri keeps
     * the earlier labels.
     */
    private static void etiketleriYukle(String json) {
        String blok = blokBul(json, "\"hata_etiketleri\"");
        if (blok == null) return;

        ETIKET_MAP.clear();

        // Satır bazlı Regex: (Etiket Adı) : [bracketlar]
        // Örn: "SMART_CARD_TIMEOUT" : [0x9003, -1466314733, ...]
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\\[(.*?)\\]").matcher(blok);

        while (m.find()) {
            String etiket = m.group(1);   // SMART_CARD_TIMEOUT
            String liste = m.group(2);    // 0x9003, -1466314733, 0x7449

            etiketListeyiDoldur(etiket, liste);
        }
    }

    /**
     * Each comma-separated entry is stripped of quotes and parsed as hex with a 0x prefix or as
     * decimal otherwise. Entries that fail to parse are skipped silently, so one bad value does
     * not drop the rest.
     */
    private static void etiketListeyiDoldur(String etiket, String hamListe) {
        if (hamListe == null || hamListe.trim().isEmpty()) return;

        // Virgülle parçala
        String[] parcalar = hamListe.split(",");

        for (String s : parcalar) {
            try {
                // Temizlik: Tırnakları ve boşlukları sil
                String temiz = s.replace("\"", "").replace("'", "").trim();
                if (temiz.isEmpty()) continue;

                long val;
                if (temiz.startsWith("0x") || temiz.startsWith("0X")) {
                    val = Long.decode(temiz);
                } else {
                    val = Long.parseLong(temiz);
                }

                // Aynı kodun farklı etiketlerde olmadığını varsayıyoruz
                ETIKET_MAP.put(normalizeHataKodu(val), etiket);

            } catch (Exception ignored) {}
        }
    }

    public static String hataEtiketi(long hataKodu) {
    	 // The code is normalized the same way as in kararVer and as the keys were stored, so
    	 // negative 32-bit values match their unsigned keys.
    	 long hk = normalizeHataKodu(hataKodu);

        String etiket = ETIKET_MAP.get(hk);
        return (etiket != null) ? etiket : "GENERIC"; // Bulunamazsa genel etiket
    }
    // --- YARDIMCI: JSON BLOK AYIKLAYICI ---

    private static String blokBul(String json, String key) {
        int start = json.indexOf(key);
        if (start == -1) return null;
        int openBrace = json.indexOf("{", start);
        if (openBrace == -1) return null;

        int depth = 0;
        boolean inString = false;
        char prev = 0;

        for (int i = openBrace; i < json.length(); i++) {
            char c = json.charAt(i);

            // A quote toggles string mode unless the previous character is a backslash, so braces
            // inside string values do not change the depth.
            if (c == '"' && prev != '\\') inString = !inString;

            if (!inString) {
                if (c == '{') depth++;
                else if (c == '}') {
                    depth--;
                    if (depth == 0) {
                        return json.substring(openBrace, i + 1);
                    }
                }
            }
            prev = c;
        }
        return null;
    }

    /**
     * Works like blokBul for square brackets but returns only the content between them. For
     * example, "FATAL": [160, "0xA4"] gives 160, "0xA4".
     */
    private static String listeBul(String json, String key) {
        int start = json.indexOf(key);
        if (start == -1) return null;
        int openBracket = json.indexOf("[", start);
        if (openBracket == -1) return null;

        int depth = 0;
        boolean inString = false;
        char prev = 0;

        for (int i = openBracket; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"' && prev != '\\') inString = !inString;
            
            if (!inString) {
                if (c == '[') depth++;
                else if (c == ']') {
                    depth--;
                    if (depth == 0) {
                        return json.substring(openBracket + 1, i);
                    }
                }
            }
            prev = c;
        }
        return null;
    }

    /**
     * Example: "0xA4" goes through Long.decode to 164 and "160" through parseLong to 160. Blank or
     * non-numeric entries throw inside the try and are skipped.
     */
    private static void doldur(Set<Long> hedef, String hamListe) {
        if (hamListe == null || hamListe.trim().isEmpty()) return;

        String[] parcalar = hamListe.split(",");
        for (String s : parcalar) {
            try {
                String temiz = s.replace("\"", "").replace("'", "").trim();
                if (temiz.startsWith("0x") || temiz.startsWith("0X")) {
                    hedef.add(normalizeHataKodu(Long.decode(temiz)));
                } else {
                    hedef.add(normalizeHataKodu(Long.parseLong(temiz)));
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Each value is expected as the first element of an array, such as "aktif": [true]. A value is
     * pushed to MotorAyarlari only when it was found, and the log line prints the flag and path
     * but not the pin.
     */
    private static void pfxTestYukle(String json,String Localdate) {
        String blok = blokBul(json, "\"pfx_test\"");
        if (blok == null) return;

        Boolean aktif = booleanListeIlkDeger(blok, "\"aktif\"");

        String dosyaYolu = stringListeIlkDeger(blok, "\"dosya_yolu\"");
        String pin       = stringListeIlkDeger(blok, "\"pin\"");
        String alias     = stringListeIlkDeger(blok, "\"alias\"");

        if (aktif != null) MotorAyarlari.setPfxTestAktif(aktif);
        if (dosyaYolu != null) MotorAyarlari.setPfxTestDosyaYolu(dosyaYolu);
        if (pin != null) MotorAyarlari.setPfxTestPin(pin);
        if (alias != null) MotorAyarlari.setPfxTestAlias(alias);
        
        
    	System.err.println(Localdate+"-"+"[imzalamagitsin-token]:"+"pfx_test yuklendi! aktif=" + aktif + ", dosya=" + dosyaYolu);
    }

    /**
     * Returns the first quoted string as written, without processing escape sequences, so "C:\\x"
     * comes back with both backslashes. With no quote it returns the first comma-separated token,
     * and with an unclosed quote it returns null.
     */
    private static String stringListeIlkDeger(String jsonBlok, String key) {
        String hamListe = listeBul(jsonBlok, key);
        if (hamListe == null) return null;

        String temiz = hamListe.trim();
        if (temiz.isEmpty()) return null;

        // örnek: "C:\\ornek\\sertifika.pfx"
        int q1 = temiz.indexOf('"');
        if (q1 < 0) {
            // tırnak yoksa yine de düz text gibi al
            return temiz.split(",")[0].trim();
        }
        int q2 = temiz.indexOf('"', q1 + 1);
        if (q2 < 0) return null;

        return temiz.substring(q1 + 1, q2);
    }
    
    /**
     * The three array flags token, sign and app map one-to-one onto the three MotorAyarlari debug
     * setters. Absent or unreadable flags keep their current values.
     */
    private static void logDebugModeOkuVeUygula(String json,String Localdate) {
        String blok = blokBul(json, "\"log-debug-mode\"");
        if (blok == null) return;

        Boolean token = booleanListeIlkDeger(blok, "\"token\"");
        Boolean sign  = booleanListeIlkDeger(blok, "\"sign\"");
        Boolean app   = booleanListeIlkDeger(blok, "\"app\"");

        if (token != null) MotorAyarlari.setDebugModu(token);      // token log
        if (sign  != null) MotorAyarlari.setDebugModuSign(sign);   // sign log
        if (app   != null) MotorAyarlari.setDebugModuApp(app);   // app log
        
    	System.err.println(Localdate+"-"+"[imzalamagitsin-token]:"+"log-debug-mode yuklendi! token=" + token + ", sign=" + sign+ ", app=" + app);
    }

    /**
     * NativeLong.SIZE is the native long size in bytes. At 4 bytes, masking keeps the low 32 bits,
     * so a code that arrives sign-extended and its unsigned form map to the same key.
     */
    public static long normalizeHataKodu(long code) {
        // NativeLong 4 bayt ise negatif görünen kodlar işaretsiz değere çevrilir
        if (NativeLong.SIZE == 4) {
            return code & 0xFFFFFFFFL;     // -1466314733 -> 2828652563
        }
        return code;                       // 8 baytlık NativeLong ortamlarında dokunma
    }
    /**
     * Quotes are stripped, so both true and "true" work, matched without regard to case. Any other
     * first element gives null, which callers treat as "leave the setting unchanged".
     */
    private static Boolean booleanListeIlkDeger(String jsonBlok, String key) {
        String hamListe = listeBul(jsonBlok, key);
        if (hamListe == null) return null;

        String temiz = hamListe.replace("\"", "").replace("'", "").trim();
        if (temiz.isEmpty()) return null;

        String ilk = temiz.split(",")[0].trim();
        if ("true".equalsIgnoreCase(ilk)) return true;
        if ("false".equalsIgnoreCase(ilk)) return false;

        return null;
    }

    // --- VARSAYILANLAR (Dosya bulunamazsa yedek plan) ---
    private static void varsayilanlariYukle() {
        // These values are not normalized, but they are small positives, so normalizeHataKodu
        // would leave them unchanged and lookups still match.
        FATAL_CODES.add((long) 0x000000A0); // 160
        FATAL_CODES.add((long) 0x000000A4); // 164
        FATAL_CODES.add((long) 0x00000006); // 6
        FATAL_CODES.add((long) 0x00000005); // 5
        // RETRY yok -> otomatik BILINMEYEN
    }

    static {
        // Static field initializers above run first in textual order, so the sets already exist
        // when the defaults are added.
        varsayilanlariYukle();
    }

    /**
     * Ana Karar Metodu.
     * Hata kodunu alır, listede arar, Enum döner.
     */
    public static Aksiyon kararVer(long hataKodu) {

    	 // IGNORE is checked before FATAL and FATAL before RETRY, so a code listed in several
    	 // categories takes the earliest. For example, a code in both IGNORE and FATAL yields
    	 // DEVAM_ET.
    	 long hk = normalizeHataKodu(hataKodu);
        if (IGNORE_CODES.contains(hk)) return Aksiyon.DEVAM_ET;
        if (FATAL_CODES.contains(hk)) return Aksiyon.DUR_FATAL;
        if (RETRY_CODES.contains(hk)) return Aksiyon.TEKRAR_DENE;

        return Aksiyon.BILINMEYEN;
        
    }
}
