/*
 * Stand-in for the signing server (not the real server): a small working replacement, JDK only,
 * written from what Islemler and ApiMethodlari send and read.
 *
 *   /versiyon  Data 1: server address, polling time, published program version, and with
 *              --ayarlar the settings file's config.version and text; Data 2: a session notice.
 *   /belgeal   the files of the folder not yet signed, each as its SHA-256 in a multipart/mixed
 *              answer after a JSON part; or a JSON state (100, 102 no permission, 101 unknown user).
 *   /yukle     verifies the signature over the document's hash with the certificate sent with
 *              /belgeal and writes it next to the document as <name>.imza.
 *
 * Start: java stubs/ImzaSunucusu.java --port 8085 --klasor belgeler [--versiyon 1.0.0]
 *        [--pooling 3000] [--ayarlar lisans/ayarlar.json] [--izinsiz TCKN,..] [--kayitli TCKN,..]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ImzaSunucusu {

    /** A document handed out is not handed out again for this long unless it is signed. */
    static final long KIRA_MS = 3000;

    static Path klasor;
    static String adres;
    static String versiyon = "1.0.0";
    static String ayarlar;
    static int pooling = 3000;
    static Set<String> izinsiz = new HashSet<>();
    static Set<String> kayitli;

    static final Map<String, Path> belgeler = new ConcurrentHashMap<>();
    static final Map<Path, String> numaralar = new ConcurrentHashMap<>();
    static final Map<Path, Long> verilis = new ConcurrentHashMap<>();
    static final Map<String, X509Certificate> sertifikalar = new ConcurrentHashMap<>();
    static final AtomicInteger sayac = new AtomicInteger(1000);
    static volatile String tutulanPin;

    public static void main(String[] args) throws Exception {
        int port = 8085;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String d = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(d); break;
                case "--klasor": klasor = Paths.get(d); break;
                case "--versiyon": versiyon = d; break;
                case "--pooling": pooling = Integer.parseInt(d); break;
                case "--ayarlar": ayarlar = new String(Files.readAllBytes(Paths.get(d)), StandardCharsets.UTF_8); break;
                case "--izinsiz": izinsiz = liste(d); break;
                case "--kayitli": kayitli = liste(d); break;
                default: throw new IllegalArgumentException("bilinmeyen secenek: " + args[i]);
            }
        }
        if (klasor == null) throw new IllegalArgumentException("--klasor gerekli");
        adres = "http://127.0.0.1:" + port;

        HttpServer sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        sunucu.createContext("/versiyon", ImzaSunucusu::versiyon);
        sunucu.createContext("/belgeal", ImzaSunucusu::belgeal);
        sunucu.createContext("/yukle", ImzaSunucusu::yukle);
        sunucu.setExecutor(Executors.newCachedThreadPool());
        sunucu.start();
        System.out.println("ImzaSunucusu hazir: " + adres + " klasor=" + klasor.toAbsolutePath());
    }

    static Set<String> liste(String s) {
        return Arrays.stream(s.split(",")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toSet());
    }

    static void versiyon(HttpExchange ex) {
        try {
            String istek = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("2".equals(deger(istek, "Data"))) {
                String veritipi = deger(istek, "veritipi");
                System.out.println("bildirim veritipi=" + veritipi + " tcno=" + deger(istek, "tcno")
                        + " client_id=" + deger(istek, "client_id"));
                if ("PIN_IPTAL".equals(veritipi)) tutulanPin = null;
                cevap(ex, "application/json", "{\"sonuc\":\"1\"}");
                return;
            }
            StringBuilder j = new StringBuilder("{\"sunucu_imza\":\"").append(adres)
                    .append("\",\"pooling_time\":").append(pooling)
                    .append(",\"versiyon\":\"").append(versiyon)
                    .append("\",\"sunucu_guncelleme\":\"").append(adres)
                    .append("\",\"uygulama_ismi\":\"Security.jar\"");
            if (ayarlar != null) {
                Matcher m = Pattern.compile("\"config\"\\s*:\\s*\\{[^}]*\"version\"\\s*:\\s*\"([^\"]*)\"").matcher(ayarlar);
                j.append(",\"json_versiyon\":\"").append(m.find() ? m.group(1) : "").append("\"");
                j.append(",\"json_ayarlar\":\"").append(kacir(ayarlar)).append("\"");
            }
            cevap(ex, "application/json", j.append("}").toString());
        } catch (Exception e) {
            hata(ex, e);
        }
    }

    static synchronized void belgeal(HttpExchange ex) {
        try {
            String istek = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String tcno = deger(istek, "tcno");
            int uzak = (tutulanPin != null && !tutulanPin.isEmpty()) ? 1 : 0;
            if (izinsiz.contains(tcno)) {
                cevap(ex, "application/json", durum(102, uzak, 0, "Imzalama izniniz yok."));
                return;
            }
            if (kayitli != null && !kayitli.contains(tcno)) {
                cevap(ex, "application/json", durum(101, uzak, 0, "Kullanici kayitli degil."));
                return;
            }
            String cert = deger(istek, "cert");
            if (cert != null && !cert.isEmpty()) {
                sertifikalar.put(tcno, (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert))));
            }
            int maxAl = Integer.parseInt(deger(istek, "maxAl") == null ? "5" : deger(istek, "maxAl"));

            List<Path> bekleyen = imzasizlar();
            long simdi = System.currentTimeMillis();
            List<Path> verilecek = bekleyen.stream().filter(p -> simdi - verilis.getOrDefault(p, 0L) > KIRA_MS)
                    .limit(maxAl).collect(Collectors.toList());
            if (verilecek.isEmpty()) {
                cevap(ex, "application/json", durum(100, uzak, 0, "Imzalanacak belge yok."));
                return;
            }

            String sinir = "sinir" + simdi;
            ByteArrayOutputStream govde = new ByteArrayOutputStream();
            StringBuilder json = new StringBuilder("{\"belgeler\":[");
            for (Path p : verilecek) {
                String no = numaralar.computeIfAbsent(p, k -> String.valueOf(sayac.incrementAndGet()));
                belgeler.put(no, p);
                verilis.put(p, simdi);
                String ad = p.getFileName().toString();
                if (json.charAt(json.length() - 1) == '}') json.append(',');
                json.append("{\"BelgeNo\":\"").append(kacir(ad)).append("\",\"sayiimza\":\"").append(no)
                        .append("\",\"Imzatip\":\"1\",\"YazilacakMetin\":\"").append(kacir(ad)).append(" imzalaniyor")
                        .append("\",\"Yenitip\":\"1\",\"BelgeId\":\"").append(no)
                        .append("\",\"toplam\":").append(bekleyen.size())
                        .append(",\"uzak_imza\":").append(uzak)
                        .append(",\"pin_sifreli\":\"\",\"Adet\":").append(imzalilar())
                        .append(",\"BekleyenKayit\":").append(bekleyen.size()).append(",\"BeslemeBelge\":0}");
            }
            json.append("]}");
            parca(govde, sinir, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
            for (Path p : verilecek) {
                parca(govde, sinir, "application/octet-stream",
                        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(p)));
            }
            govde.write(("--" + sinir + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
            System.out.println("belgeal tcno=" + tcno + " verilen=" + verilecek.size());
            cevap(ex, "multipart/mixed; boundary=" + sinir, govde.toByteArray());
        } catch (Exception e) {
            hata(ex, e);
        }
    }

    static void yukle(HttpExchange ex) {
        try {
            String tip = ex.getRequestHeaders().getFirst("Content-Type");
            String sinir = tip.substring(tip.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
            Map<String, byte[]> alan = formCoz(ex.getRequestBody().readAllBytes(), sinir);
            String id = metin(alan.get("id"));
            String tcno = metin(alan.get("tcno"));
            Path belge = belgeler.get(id);
            X509Certificate cert = sertifikalar.get(tcno);
            boolean gecerli = false;
            if (belge != null && cert != null && alan.containsKey("file")) {
                Signature s = Signature.getInstance("EC".equals(cert.getPublicKey().getAlgorithm())
                        ? "SHA256withECDSAinP1363Format" : "SHA256withRSA");
                s.initVerify(cert);
                s.update(Files.readAllBytes(belge));
                gecerli = s.verify(alan.get("file"));
            }
            if (gecerli) {
                Files.write(belge.resolveSibling(belge.getFileName() + ".imza"), alan.get("file"));
                if ("1".equals(metin(alan.get("pin_sunucuya_kaydet")))) tutulanPin = metin(alan.get("bellek_pin"));
                System.out.println("imzalandi " + belge.getFileName() + " tcno=" + tcno);
            } else {
                System.out.println("dogrulanamadi id=" + id + " tcno=" + tcno);
            }
            cevap(ex, "application/json", "{\"sonuc\":\"" + (gecerli ? "1" : "0") + "\"}");
        } catch (Exception e) {
            hata(ex, e);
        }
    }

    static List<Path> imzasizlar() throws Exception {
        try (Stream<Path> s = Files.list(klasor)) {
            return s.filter(Files::isRegularFile).filter(p -> !p.toString().endsWith(".imza"))
                    .filter(p -> !Files.exists(p.resolveSibling(p.getFileName() + ".imza"))).sorted()
                    .collect(Collectors.toList());
        }
    }

    static long imzalilar() throws Exception {
        try (Stream<Path> s = Files.list(klasor)) {
            return s.filter(p -> p.toString().endsWith(".imza")).count();
        }
    }

    static String durum(int durum, int uzak, int toplam, String mesaj) throws Exception {
        return "{\"durum\":" + durum + ",\"uzak_imza\":" + uzak + ",\"pin_sifreli\":\"\",\"toplam\":" + toplam
                + ",\"Adet\":" + imzalilar() + ",\"mesaj\":\"" + mesaj + "\"}";
    }

    static void parca(ByteArrayOutputStream govde, String sinir, String tip, byte[] veri) throws Exception {
        govde.write(("--" + sinir + "\r\nContent-Type: " + tip + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        govde.write(veri);
        govde.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    /** multipart/form-data: field name to its raw bytes. */
    static Map<String, byte[]> formCoz(byte[] ham, String sinir) {
        Map<String, byte[]> alan = new HashMap<>();
        byte[] ayrac = ("\r\n--" + sinir).getBytes(StandardCharsets.ISO_8859_1);
        int bas = indexOf(ham, ("--" + sinir).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (bas >= 0) {
            int basliklar = bas + sinir.length() + 4;
            int son = indexOf(ham, ayrac, basliklar);
            int ayir = indexOf(ham, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), basliklar);
            if (son < 0 || ayir < 0 || ayir > son) break;
            String baslik = new String(ham, basliklar, ayir - basliklar, StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(baslik);
            if (m.find()) alan.put(m.group(1), Arrays.copyOfRange(ham, ayir + 4, son));
            bas = son + 2;
        }
        return alan;
    }

    static int indexOf(byte[] kaynak, byte[] aranan, int bas) {
        dis:
        for (int i = Math.max(bas, 0); i <= kaynak.length - aranan.length; i++) {
            for (int j = 0; j < aranan.length; j++) if (kaynak[i + j] != aranan[j]) continue dis;
            return i;
        }
        return -1;
    }

    static String metin(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8).trim();
    }

    static String deger(String json, String anahtar) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(anahtar) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String kacir(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
    }

    static void cevap(HttpExchange ex, String tip, String govde) throws Exception {
        cevap(ex, tip, govde.getBytes(StandardCharsets.UTF_8));
    }

    static void cevap(HttpExchange ex, String tip, byte[] govde) throws Exception {
        ex.getResponseHeaders().set("Content-Type", tip);
        ex.sendResponseHeaders(200, govde.length);
        ex.getResponseBody().write(govde);
        ex.close();
    }

    static void hata(HttpExchange ex, Exception e) {
        System.out.println("hata " + ex.getRequestURI() + ": " + e);
        try {
            ex.sendResponseHeaders(500, -1);
        } catch (Exception ignore) {
        }
        ex.close();
    }
}
