package telraro.cfg.Akillikart;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BasitJsonParser {

    /**
     * Chooses the block by os.name. "win" is tested before "mac", and any other OS uses the
     * "linux" block.
     */
    public static void jsonParseEt(String jsonIcerik) {
        String os = System.getProperty("os.name").toLowerCase();
        String arananOsBlogu = "linux"; // Varsayılan

        if (os.contains("win")) {
            arananOsBlogu = "windows";
        } else if (os.contains("mac")) {
            arananOsBlogu = "mac";
        }

        // 1. "windows", "mac" veya "linux" bloğunu bul

        int baslangic = jsonIcerik.indexOf("\"" + arananOsBlogu + "\"");
        if (baslangic == -1) return; // Hata: O işletim sistemi için blok yok

        // Blok içindeki { ... } parantezlerini bul
        int blokBaslangic = jsonIcerik.indexOf("{", baslangic);
        // The first '}' after the block's '{' ends the block, so the OS block must not contain
        // nested objects.
        int blokBitis = jsonIcerik.indexOf("}", blokBaslangic);

        if (blokBaslangic == -1 || blokBitis == -1) return;

        String osIcerik = jsonIcerik.substring(blokBaslangic, blokBitis);

        // 2. Gerekli listeleri çıkar
        // "paths" listesi (Klasör yolları)
        String hedefSurucuKey = MotorAyarlari.isHsmModuAktif() ? "hsm_drivers" : "drivers";

        // Both lists are replaced on every call. A missing key gives an empty list, never null.
        MotorAyarlari.AKTIF_KLASOR_LISTESI = listeCikar(osIcerik, "paths");
        MotorAyarlari.AKTIF_DLL_LISTESI = listeCikar(osIcerik, hedefSurucuKey);

        if (MotorAyarlari.isDebugModu()) {
            System.out.println("JSON Parser: '" + arananOsBlogu + "' icin '" + hedefSurucuKey + "' listesi yuklendi.");
        }
    }

    // Yardımcı: Key altındaki dizi elemanlarını (string "value" dizilerini) listeye çevirir
    private static List<String> listeCikar(String icerik, String key) {
        List<String> liste = new ArrayList<>();

        // "paths": [ ...
        int keyIndex = icerik.indexOf("\"" + key + "\"");
        if (keyIndex == -1) return liste;

        int listeBas = icerik.indexOf("[", keyIndex);
        // The first ']' ends the list, so list values must not contain ']'.
        int listeSon = icerik.indexOf("]", listeBas);

        if (listeBas == -1 || listeSon == -1) return liste;

        String hamListe = icerik.substring(listeBas + 1, listeSon);

        // Regex ile "string" değerlerini yakala
        // Örn: "C:/..." -> C:/...
        Pattern p = Pattern.compile("\"([^\"]*)\"");
        Matcher m = p.matcher(hamListe);

        while (m.find()) {
            liste.add(m.group(1));
        }

        return liste;
    }
}
