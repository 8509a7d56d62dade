/*
 * Holds the static state shared by the client's worker threads and its main window, and the
 * helpers around them. Documents are stored by number in belgeImzalanacaklar and their numbers are
 * queued in imzalanacakKuyruk. GuncelleYazilar reads the queue sizes and counters to redraw the
 * queue label. VersiyonSorgula posts to the version endpoint and takes API_URL, the polling time
 * and the update settings from the reply, and it may replace the error-rule config file. The label
 * writers post their Swing changes through invokeLater, and some of them are throttled while a
 * signing run is active.
 */
package telraro.com;

import telraro.cfg.Akillikart.HataYoneticisi;
import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.MotorAyarlari;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Every member is static, so all threads and screens read and write the same single copy of this
 * state.
 */
public class Islemler {

	/**
	 * This is the local version that VersiyonSorgula compares with the server's versiyon value.
	 */
	public static String VERSIYON = "1.0.0";
	public static String API_URL = "";
	public static String API_URL_VERSIYON = "";
	/**
	 * The value is in milliseconds, and a successful VersiyonSorgula reply overwrites it with
	 * pooling_time.
	 */
	public static int API_pooling_time = 10000;
	public static String KisaUnvan = "...";
	public static String API_Guncelleme = "";
	public static String API_GuncellemeJar = "";
	public static String BELLEK_PIN = "";
	public static String pin_sunucuya_kaydet = "0";
	public static String Localdate = "";
	public static boolean goster_pinkayitli = false;
	public static volatile boolean bakimModu = false;
	public static final int BAKIM_LIMITI = 500;
	private static volatile boolean kartHazir = false;
	public static volatile boolean DEBUG_MODE = MotorAyarlari.isDebugModuApp();
	public static List<Thread> getiriciThreadListesi = new ArrayList<>();
	public static volatile boolean getiriciWorkerCalissin = true;
	public static volatile boolean gondericiWorkerCalissin = true;
	public static List<Thread> gondericiThreadListesi = new ArrayList<>();
	public static Map<String, Integer> retryMap = new HashMap<>();
	public static int Gerialmasayi = 5;
	public static String Verigetirmesayisi = "5";
	public static int Api_Bekleyen_imza = 0;
	public static int ilk = 0, ilk_gon = 0;
	/**
	 * Each queue holds at most 200 items, so put blocks the caller until a consumer takes an item.
	 */
	public static BlockingQueue<Integer> getirilecekKuyruk = new LinkedBlockingQueue<>(200);
	public static BlockingQueue<Integer> imzalanacakKuyruk = new LinkedBlockingQueue<>(200);
	public static BlockingQueue<Integer> gonderilecekKuyruk = new LinkedBlockingQueue<>(200);
	public static BlockingQueue<Map<String, Object>> belgeKuyrugu = new LinkedBlockingQueue<>(200);
	public static Integer toplamimzamiz = 0;
	public static Integer toplamimzamiz_reset = 0;
	public static int sayituru = 0, SunucuTopimza = 0, BekleyenKayit = 0, BeslemeBelge = 0;
	/**
	 * Both maps use the document number parsed from BelgeNo as the key, the same number that goes
	 * through the queues.
	 */
	public static ConcurrentHashMap<Integer, BelgeData> belgeImzalanacaklar = new ConcurrentHashMap<>();
	public static ConcurrentHashMap<Integer, BelgeData> belgeImzalilar = new ConcurrentHashMap<>();
	public static volatile boolean imzaciWorkerCalissin = true;
	public static List<Thread> imzaciThreadListesi = new ArrayList<>();

	public static volatile boolean apiOnline = true;
	public static volatile int apiFailCount = 0;
	public static volatile long apiNextTryMs = 0;
	public static final int API_BACKOFF_MAX_MS = 30000;

	/**
	 * The field stays empty until Client_yap runs.
	 */
	public static String CLIENT_INSTANCE_ID = "";

	/**
	 * Each call makes a fresh random UUID and replaces the previous id.
	 */
	public static void Client_yap() {
		CLIENT_INSTANCE_ID = UUID.randomUUID().toString();
	}

	private static IslemDurumu seciliKartNesnesi = null;

	public static void setSeciliKartNesnesi(IslemDurumu kart) { seciliKartNesnesi = kart; }
	public static IslemDurumu getSeciliKartNesnesi() { return seciliKartNesnesi; }

	public static boolean isKartHazir() { return kartHazir; }
	public static void   setKartHazir(boolean hazir) { kartHazir = hazir; }

	private static volatile String seciliKartSlot = "";
	private static volatile String seciliKartSeriHex = "";
	private static volatile String seciliKartDll = "";

	private static volatile boolean imzaSureciAktif = false;
	/**
	 * This holds the time of the last label write that passed the throttle in yazilabilirMi.
	 */
	private static long sonYazmaZamani = 0;
	private static int kayipKartSayaci = 0;
	public static final int TOLERANS_SINIRI = 3;

	private static String lastMultiSetFp = "";
	private static boolean lastMultiSetCancelled = false;

	public static int GetiriciWorker = 1;
	public static boolean getirilecekKuyrukCalistir = true;
	public static int ImzalayiciWorker = 1;
	public static boolean ImzalayiciKuyrukCalistir = true;
	public static int GondericiWorker = 1;
	public static boolean gondericiKuyrukCalistir = true;

	public static boolean isImzaSureciAktif() { return imzaSureciAktif; }

	/**
	 * Clearing the timestamp when a run ends lets the first write of the next run pass at once.
	 */
	public static void setImzaSureciAktif(boolean durum) {
		imzaSureciAktif = durum;
		if (!durum) {
			sonYazmaZamani = 0;
		}
	}

	public static int getKayipKartSayaci() { return kayipKartSayaci; }
	public static void artirKayipKartSayaci() { kayipKartSayaci++; }
	public static void sifirlaKayipKartSayaci() { kayipKartSayaci = 0; }

	public static String getLastMultiSetFp() {
		return lastMultiSetFp;
	}
	
	public static void setLastMultiSetFp(String fp) {
		lastMultiSetFp = fp;
	}

	public static boolean isLastMultiSetCancelled() {
		return lastMultiSetCancelled;
	}

	public static void setLastMultiSetCancelled(boolean cancelled) {
		lastMultiSetCancelled = cancelled;
	}

	/**
	 * Outside a signing run every write passes. During a run a write passes only if more than 150
	 * ms have gone by since the last one that passed. For example, a write at 1000 passes, a write
	 * at 1100 is refused because 100 is not over 150, and a write at 1151 passes.
	 */
	private static boolean yazilabilirMi() {
		if (!imzaSureciAktif) return true;
		long simdi = System.currentTimeMillis();
		if (simdi - sonYazmaZamani > 150) { 
			sonYazmaZamani = simdi;
			return true;
		}
		return false;
	}


	/**
	 * Messages refused by the throttle are dropped, not deferred, so the label shows only the
	 * latest one that passed.
	 */
	public static void yazIslem(String mesaj, String renk) { 
		if (!yazilabilirMi()) return;
		SwingUtilities.invokeLater(() -> {
			AnaEkranUI.lblYapilanIslem.setText(mesaj); 
			AnaEkranUI.lblYapilanIslem.setForeground(renkToColor(renk));
		});
	}

	/**
	 * Unlike yazIslem and yazKuyruk, this status label is never throttled.
	 */
	public static void yazDurum(String mesaj, String renk) { 
		SwingUtilities.invokeLater(() -> {
			AnaEkranUI.lblBaglantiDurum.setText(mesaj); 
			AnaEkranUI.lblBaglantiDurum.setForeground(renkToColor(renk)); 
		});
	}
	
	 public static void yazKuyruk(String mesaj, String renk) {
		 if (!yazilabilirMi()) return;
		 SwingUtilities.invokeLater(() -> {
			 AnaEkranUI.lblKuyruk.setText(mesaj);
			 AnaEkranUI.lblKuyruk.setForeground(renkToColor(renk));
		 });
	    }

	 
	/**
	 * The result is "1" when the fixed host name resolves through DNS and "2" when the lookup
	 * throws. Only name resolution is tested, and no connection is opened.
	 */
	public static String InternetKontrol() {
		String internetDurumu = "2";

		try {
			InetAddress ipAdress = InetAddress.getByName("www.google.com");

			if (ipAdress != null && !ipAdress.toString().equals("")) {
				internetDurumu = "1";
			}

		} catch (Exception e) {
			internetDurumu = "2"; 
		}

		return internetDurumu;
	}
	
	/**
	 * Calls VersiyonSorgula until it returns something other than "2", then returns that "0" or
	 * "1". beklemeMs is used both as the request timeout and as the pause after each failure,
	 * including the last one. For example, with 3 tries and 2000 ms, a dead server costs about
	 * three 2-second pauses plus the timeouts. If maxDeneme is zero or less, the method returns
	 * "2" without any request.
	 */
	public static String versiyonKontrolRetry(int maxDeneme, int beklemeMs) {

		for (int i = 1; i <= maxDeneme; i++) {
			try {
				String v = VersiyonSorgula(beklemeMs);
				if (!"2".equals(v)) {
					return v;
				}
			} catch (Exception ignore) {

			}

			yazIslem("Sunucu Hatası, tekrar deneniyor (" + i + "/" + maxDeneme + ")", "kirmizi");

			try {
				Thread.sleep(beklemeMs);
			} catch (InterruptedException ignored) {
			}
		}

		return "2";
	}

	/**
	 * Returns "0" when the server reports a newer version, "1" when the local one is current, and
	 * "2" on any failure. The inner catch swallows errors, so a failure while reading or parsing
	 * still returns "2". Fields assigned before that failure keep their new values.
	 */
	public static String VersiyonSorgula(int beklemeMs) {
		String sonuc_server = "2";

		try {

			// The default HTTPS socket factory is replaced before the connection is opened, so
			// this request uses it.
			SSLgetir();

			// The field itself is trimmed, so later callers such as Izinlerial see the trimmed
			// URL.
			API_URL_VERSIYON = API_URL_VERSIYON.trim();
			URL url = new URL(API_URL_VERSIYON + "/versiyon");

			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setConnectTimeout(beklemeMs);
			con.setReadTimeout(beklemeMs);

			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			con.setDoOutput(true);

			String jsonInputString = "{\"Data\":\"1\","
					+ "\"no\":\"Versiyon\","
					+ "\"veritipi\":\"7\","
					+ "\"giris\":\"<GIRIS_KODU>\","
					+ "\"Kullanici\":{"
					+ "\"Firma_id\":\"" + MotorAyarlari.getLisansSahibi() + "\","
					+ "\"tcno\":\"--\"" 
					+ "}}";

			// The body is sent as UTF-8 bytes to match the charset in the Content-Type header.
			try (OutputStream os = con.getOutputStream()) {
				byte[] input = jsonInputString.getBytes("utf-8");
				os.write(input, 0, input.length);
			}

			// For an HTTP error status, getInputStream throws, and the inner catch leaves the
			// result at "2".
			try (BufferedReader br = new BufferedReader(
					new InputStreamReader(con.getInputStream(), "utf-8"))) {

				StringBuilder response = new StringBuilder();
				String responseLine;

				while ((responseLine = br.readLine()) != null) {
					// Lines are joined with no separator and trimmed only at their ends.
					// extractJsonValue still needs the colon directly after each key.
					response.append(responseLine.trim());
				}

				String jsonText = response.toString();

				String API_URL_gelen = extractJsonValue(jsonText, "sunucu_imza");
				String API_pooling_time_gelen = extractJsonValue(jsonText, "pooling_time");
				String API_Guncelleme_gelen = extractJsonValue(jsonText, "sunucu_guncelleme");
				String API_GuncellemeJar_gelen = extractJsonValue(jsonText, "uygulama_ismi");

				// The config update runs before the fields below are parsed, so a newer rule file
				// can be written even when a later step fails.
				Json_VersiyonGuncelle(jsonText);

				if (API_URL_gelen != null) {

					String eskiUrl = API_URL;
					API_URL = API_URL_gelen;

					try {
						yazIslem("Sunucu adresi: " + API_URL, "yesil");
						log("API_URL guncellendi: " + eskiUrl + " -> " + API_URL, 1);
					} catch (Exception ignore) {
					}
				}

				// A non-numeric pooling_time throws NumberFormatException, which ends the block.
				// Both update settings then stay unchanged and the result is "2".
				if (API_pooling_time_gelen != null)
					API_pooling_time = Integer.parseInt(API_pooling_time_gelen);

				if (API_Guncelleme_gelen != null && !API_Guncelleme_gelen.trim().isEmpty())
					API_Guncelleme = API_Guncelleme_gelen.trim();

				if (API_GuncellemeJar_gelen != null && !API_GuncellemeJar_gelen.trim().isEmpty())
					API_GuncellemeJar = API_GuncellemeJar_gelen.trim();

				String gelenVersiyon = extractJsonValue(jsonText, "versiyon");

				// For example, local 1.0.0 against remote 1.0.1 gives "0". If versiyon is absent,
				// it compares as an empty version, equals 0, and gives "1".
				boolean updateRequired = isNewer(VERSIYON, gelenVersiyon);

				if (updateRequired)
					sonuc_server = "0";
				else
					sonuc_server = "1";

			} catch (Exception inner) {

			}

		} catch (Exception e) {
			sonuc_server = "2";
		}

		return sonuc_server;
	}
	
	/**
	 * Rewrites the error-rule file when the remote json_versiyon is newer than the local one, or
	 * when no local one exists. For example, a local 3 and a remote "4" (quotes stripped) compare
	 * 4 > 3, so the file is written and reloaded.
	 */
	private static void Json_VersiyonGuncelle(String jsonText) {

		String remoteJsonVer = extractJsonValue(jsonText, "json_versiyon");
		String localJsonVer = MotorAyarlari.getVersiyon_json();
		// json_ayarlar holds JSON inside a JSON string. Its escapes are kept on extraction and
		// decoded by jsonUnescape afterwards.
		String rawAyarlar = extractJsonStringFieldFull(jsonText, "json_ayarlar");
		String remoteJsonAyarlar = jsonUnescape(rawAyarlar);

		if (remoteJsonVer != null) remoteJsonVer = remoteJsonVer.replace("\"", "").trim();
		if (localJsonVer != null) localJsonVer = localJsonVer.replace("\"", "").trim();

		// Without a remote version nothing is written, even if settings are present.
		if (remoteJsonVer == null) return;

		boolean yaz = (localJsonVer == null) || isNewer(localJsonVer, remoteJsonVer);
		if (!yaz) return;

		if (remoteJsonAyarlar == null || remoteJsonAyarlar.trim().isEmpty()) return;

		// The settings are reloaded only after the file has been replaced.
		boolean yazildi = configYazAtomik(remoteJsonAyarlar, HataYoneticisi.DOSYA_YOLU);
		if (yazildi) {
			HataYoneticisi.ayarlariYukle(HataYoneticisi.DOSYA_YOLU);
		} 
	}

	/**
	 * Unlike extractJsonValue, this allows whitespace around the colon and steps over escaped
	 * quotes, so the whole string value comes back. Backslash escapes are left in. It returns null
	 * for a missing key, a null value, a value that is not a string, or a string with no closing
	 * quote. The first match of the quoted key anywhere in the text is used.
	 */
	public static String extractJsonStringFieldFull(String jsonText, String fieldName) {
		if (jsonText == null || fieldName == null) return null;

		String key = "\"" + fieldName + "\"";
		int k = jsonText.indexOf(key);
		if (k == -1) return null;

		int colon = jsonText.indexOf(':', k + key.length());
		if (colon == -1) return null;

		int i = colon + 1;
		while (i < jsonText.length() && Character.isWhitespace(jsonText.charAt(i))) i++;
		if (i >= jsonText.length()) return null;

		if (jsonText.startsWith("null", i)) return null;
		if (jsonText.charAt(i) != '"') return null;

		StringBuilder out = new StringBuilder();
		boolean escaped = false;

		for (int p = i + 1; p < jsonText.length(); p++) {
			char c = jsonText.charAt(p);

			// The backslash pair is copied as it is. For example, a\"b stays a\"b, and its inner
			// quote does not end the value.
			if (escaped) {
				out.append('\\').append(c);
				escaped = false;
				continue;
			}

			if (c == '\\') {
				escaped = true;
				continue;
			}

			if (c == '"') {
				return out.toString();
			}

			out.append(c);
		}

		return null;
	}

	/**
	 * Decodes the JSON escapes for quote, backslash, slash, n, r, t and u. Any other escaped
	 * character, such as b or f, is kept without its backslash. For example, a backslash, u, 0041
	 * becomes A and the index moves past the four hex digits.
	 */
	public static String jsonUnescape(String s) {
		if (s == null) return null;

		StringBuilder out = new StringBuilder(s.length());
		boolean esc = false;

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			if (!esc) {
				if (c == '\\') esc = true;
				else out.append(c);
				continue;
			}

			esc = false;
			switch (c) {
			case '"': out.append('"'); break;
			case '\\': out.append('\\'); break;
			case '/': out.append('/'); break;
			case 'n': out.append('\n'); break;
			case 'r': out.append('\r'); break;
			case 't': out.append('\t'); break;

			case 'u': {
				// The check makes sure four characters follow the u. If they are not valid hex,
				// only the u is kept, and the four characters are then copied as plain text.
				if (i + 4 < s.length()) {
					String hex = s.substring(i + 1, i + 5);
					try {
						out.append((char) Integer.parseInt(hex, 16));
						i += 4;
					} catch (NumberFormatException e) {
						out.append('u');
					}
				} else {
					out.append('u');
				}
				break;
			}

			default:
				out.append(c);
			}
		}

		// A backslash at the very end of the input is kept as it is.
		if (esc) out.append('\\'); 

		return out.toString();
	}

	/**
	 * Rejects empty text and text without the quoted key hata_kurallari, so a reply without rules
	 * never replaces the file. The text is written to a .tmp file beside the target and then moved
	 * over it. Where the file system supports atomic moves, readers see either the old file or the
	 * new one, never a partial one. Any IOException makes the result false.
	 */
	private static boolean configYazAtomik(String json, String path) {
		try {
			if (json == null || json.trim().isEmpty()) return false;

			if (!json.contains("\"hata_kurallari\"")) return false;

			java.nio.file.Path p = java.nio.file.Paths.get(path);

			java.nio.file.Path tmp = java.nio.file.Paths.get(path + ".tmp");

			java.nio.file.Files.write(tmp,
					json.getBytes(java.nio.charset.StandardCharsets.UTF_8),
					java.nio.file.StandardOpenOption.CREATE,
					java.nio.file.StandardOpenOption.TRUNCATE_EXISTING,
					java.nio.file.StandardOpenOption.WRITE);

			try {
				// Some file systems cannot move atomically. In that case a plain replacing move is
				// used instead.
				java.nio.file.Files.move(tmp, p,
						java.nio.file.StandardCopyOption.REPLACE_EXISTING,
						java.nio.file.StandardCopyOption.ATOMIC_MOVE);
			} catch (java.nio.file.AtomicMoveNotSupportedException ex) {
				java.nio.file.Files.move(tmp, p,
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	 /**
	  * Looks for the first exact match of the quoted key followed by a colon with no space. A
	  * quoted value ends at the next quote character. Otherwise the value runs to the next comma,
	  * or to the next brace if no comma follows, and is trimmed. For example,
	  * {"versiyon":"1.2.0","pooling_time":5000} gives 1.2.0 and 5000. Any exception, such as a
	  * value with no closing quote, returns null.
	  */
	 public static String extractJsonValue(String json, String key) {
	        try {
	            String search = "\"" + key + "\":";
	            int startIndex = json.indexOf(search);
	            if (startIndex == -1) {
	                return null;
	            }
	            
	            startIndex += search.length();
	            
	            // String (tırnak içinde)
	            char startChar = json.charAt(startIndex);
	            if (startChar == '"') {
	                int endIndex = json.indexOf("\"", startIndex + 1);
	                return json.substring(startIndex + 1, endIndex);
	            }
	            
	            // Number, null veya Boolean (tırnaksız)
	            int endIndex = json.indexOf(",", startIndex);
	            if (endIndex == -1) {
	                endIndex = json.indexOf("}", startIndex);
	            }
	            
	            return json.substring(startIndex, endIndex).trim();
	            
	        } catch (Exception ex) {
	            return null;
	        }
	    }

	 /**
	  * Passing nulls to init makes the context use the default key and trust managers. The new
	  * factory applies to HTTPS connections opened after this call, and any error leaves the
	  * previous default in place.
	  */
	 public static void SSLgetir() {
		    try {
		        SSLContext sc = SSLContext.getInstance("SSL");
		        sc.init(null, null, new java.security.SecureRandom());
		        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory()); 
		    } catch (Exception e) {
		    }
		}
	 
	 /**
	  * Output appears only while the debug setting is on. A tip of 1 goes to standard output and
	  * anything else to standard error, with the stored Localdate as prefix.
	  */
	 public static void log(String msg, int tip) {
	        if (MotorAyarlari.isDebugModuApp()) {
	        	if (tip == 1) {
	        		System.out.println(Localdate + "-[telraro-app]:" + msg);
	        	} else {
	        		System.err.println(Localdate + "-[telraro-app]:" + msg);
	        	}
	        }
	    }
	 
	 /**
	  * A new formatter is built on each call because SimpleDateFormat is not safe to share between
	  * threads. The time is always shown in the Istanbul zone.
	  */
	 private static String getTime() {
		    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		    sdf.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Istanbul"));
		    return sdf.format(new Date());
		}
	 
	 /**
	  * Starts the updater jar from the working directory and passes the update URL and jar name
	  * when both are set. If only the URL is set, only the URL is passed. If the URL is empty, no
	  * arguments are passed, even when a jar name exists. The JVM exits at once without waiting
	  * for the child. If exec throws, a dialog appears and the application keeps running.
	  */
	 public static void GuncellemeBaslat() {
		    try {
		        String url = API_Guncelleme != null ? API_Guncelleme.trim() : "";
		        String jar = API_GuncellemeJar != null ? API_GuncellemeJar.trim() : "";

		        if (url.isEmpty() || jar.isEmpty()) {
		            if (url.isEmpty()) {
		                Runtime.getRuntime().exec(new String[]{"java", "-jar", "Guncelleme.jar"});
		            } else {
		                Runtime.getRuntime().exec(new String[]{"java", "-jar", "Guncelleme.jar", url});
		            }
		        } else {
		            Runtime.getRuntime().exec(new String[]{"java", "-jar", "Guncelleme.jar", url, jar});
		        }
		        System.exit(0);
		    } catch (Exception e) {
		        JOptionPane.showMessageDialog(null, "Güncelleme hatası!");
		    }
		}
	 
	 /**
	  * renk must not be null, because a switch on a null String throws NullPointerException.
	  * Unknown names fall back to black.
	  */
	 private static Color renkToColor(String renk) {
		    switch (renk) {
		        case "kirmizi": return Color.RED;
		        case "yesil":   return new Color(0, 153, 0);
		        case "mavi":    return Color.BLUE;
		        default:        return Color.BLACK;
		    }
		}
	 
	    
	    /**
	     * Null values become empty strings and the serial is upper-cased, so hex serials compare
	     * the same whatever case the caller used.
	     */
	    public static void setSeciliKart(String slot, String seriHex, String dll) {
	        seciliKartSlot    = slot    == null ? "" : slot.trim();
	        seciliKartSeriHex = seriHex == null ? "" : seriHex.trim().toUpperCase();
	        seciliKartDll     = dll     == null ? "" : dll.trim();
	    }


	    public static String getSeciliKartSlot()    { return seciliKartSlot; }
	    public static String getSeciliKartSeriHex() { return seciliKartSeriHex; }
	    public static String getSeciliKartDll()     { return seciliKartDll; }

	    /**
	     * The DLL path is not needed here. A card counts as selected once both slot and serial are
	     * non-empty.
	     */
	    public static boolean seciliKartVar() {
	        return !seciliKartSlot.isEmpty() && !seciliKartSeriHex.isEmpty();
	    }
	    
	    /**
	     * Makes sure both server URLs appear as lines in the Java deployment exception.sites file.
	     * On Windows the folder comes from APPDATA cut at Roaming, so C:\Users\x\AppData\Roaming
	     * gives C:\Users\x\AppData\ followed by the LocalLow path. Elsewhere user.dir is cut at
	     * Desktop; if it has no Desktop part, the whole directory is used. A missing file is
	     * created, and if that fails because the folder is absent the error is ignored. Each URL
	     * is appended only if no line equals it exactly.
	     */
	    public static void Izinlerial(){
			
			String isletim = System.getProperty("os.name");
			String proje_dir = System.getProperty("user.dir");
			String fileName = null;

			if(isletim.contains("Windows")){
				 String dire = System.getenv( "APPDATA" );
				 String[] dire1 = dire.split("Roaming");
								
				 fileName = dire1[0]+"LocalLow\\Sun\\Java\\Deployment\\security\\";
			}else{
				String[] dire1 = proje_dir.split("Desktop");
				
				fileName = dire1[0]+"/Library/Application Support/Oracle/Java/Deployment/security/";
			}
		
			fileName = fileName+"exception.sites";
			
			File f = new File(fileName);
			if(!f.exists() ){
				try {
					new java.io.File(fileName).createNewFile();				
				} catch (IOException e) {}
			}
			
			List<String> list = new ArrayList<String>();
			Scanner input;
			int anahtar = 0,anahtar1 = 0;

			try {
			   input = new Scanner(new File(fileName));
			 
			   while(input.hasNextLine()){
				String gelen = input.nextLine();
				list.add(gelen);
			    if(gelen.equals(API_URL)){
			    	anahtar = 1;
			    }
			    if(gelen.equals(API_URL_VERSIYON)){
			    	anahtar1 = 1;
			    }
			   }
			   
			   input.close();

			  } catch (FileNotFoundException e) {
			   //file doesn't exist, just catch the error so the program doesn't crash
			   e.printStackTrace();
			  } 
			
			if(anahtar==0){
				dosyaEkle(fileName, API_URL);
			}
			
			if(anahtar1==0){
				dosyaEkle(fileName, API_URL_VERSIYON);
			}
			
			
		}
		
		/**
		 * The whole file is read and written back with the new line at the end, and any error
		 * leaves the file unchanged.
		 */
		private static void dosyaEkle(String fileName, String lineToAdd) {
			try {
				Path path = Paths.get(fileName);
				
				List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
				lines.add(lineToAdd);
				Files.write(path,lines,StandardCharsets.UTF_8);
				 
			} catch (Exception e) {
			}
			
		}
		
		/**
		 * Compares versions part by part as integers, treating missing, empty or non-numeric parts
		 * as 0. For example, 1.10 against 1.9 gives 1 because 10 > 9, and 1.0 against 1 gives 0. A
		 * part like 2-beta counts as 0.
		 */
		public static int compareVersions(String v1, String v2) {
		    if (v1 == null) v1 = "";
		    if (v2 == null) v2 = "";

		    String[] a = v1.trim().split("\\.");
		    String[] b = v2.trim().split("\\.");

		    int len = Math.max(a.length, b.length);

		    for (int i = 0; i < len; i++) {
		        int x = (i < a.length && !a[i].isEmpty()) ? parsePart(a[i]) : 0;
		        int y = (i < b.length && !b[i].isEmpty()) ? parsePart(b[i]) : 0;

		        if (x < y) return -1;
		        if (x > y) return 1;
		    }
		    return 0;
		}

		private static int parsePart(String s) {
		    try {
		        return Integer.parseInt(s);
		    } catch (Exception e) {
		        return 0;
		    }
		}
		
		/**
		 * The result is true only when remote is strictly higher, so equal versions never count as
		 * newer.
		 */
		public static boolean isNewer(String current, String remote) {
		    return compareVersions(remote, current) > 0;
		}
	 
		/**
		 * One document's data carried between the maps. Its fields are public and mutable, and the
		 * document is keyed by BelgeNo parsed as an integer.
		 */
		public static class BelgeData {
			public String xml, hashBase64;
			public long t1_bas, t1_bit;
			public byte[] Belgebyte; 
			public String imzaTipi, BelgeNo, YazilacakMetin,BelgeTipi,fat_id,BelgeId;
			public String dosyaAdi,pin_sifreli;
			public int uzak_imza;

			public BelgeData(String xml, String imzaTipi, String dosyaAdi, byte[] Belgebyte, String BelgeNo,
					String YazilacakMetin, long t1_bas, long t1_bit, String BelgeTipi, String Fat_id, String belgeid, int uzak_imza,String pin_sifreli,String hashBase64) {
				this.xml = xml;
				this.imzaTipi = imzaTipi;
				this.dosyaAdi = dosyaAdi;
				this.BelgeNo = BelgeNo;
				this.YazilacakMetin = YazilacakMetin;
				this.Belgebyte = Belgebyte;
				this.t1_bas = t1_bas;
				this.t1_bit = t1_bit;
				this.BelgeTipi = BelgeTipi;
				this.fat_id  = Fat_id;
				this.BelgeId = belgeid;
				this.uzak_imza = uzak_imza;
				this.pin_sifreli = pin_sifreli; 
				this.hashBase64 = hashBase64;
			}
		}
		/**
		 * The flag flips on every GuncelleYazilar call, so the server icon alternates between
		 * green and red with each refresh.
		 */
		private static boolean sunucuYesil = true;
		/**
		 * Queue sizes and the pending count are read once, before the label is built. The
		 * tooltip's signed count is read later, when the event thread runs, so it can differ from
		 * the number in the HTML.
		 */
		public static void GuncelleYazilar(BelgeData Belge) {
	 
		    if (Belge != null) {
		        yazIslem(Belge.YazilacakMetin, "yesil");
		        yazDurum("İmzalama Yapılıyor", "yesil");
		    }
		   
		    sunucuYesil = !sunucuYesil;
		    String cSunucu = sunucuYesil ? "green" : "red";
		    
		    int bekleyen = Api_Bekleyen_imza;
		    int imzaQ    = imzalanacakKuyruk.size();
		    int gonderQ  = gonderilecekKuyruk.size();

		    // A count of zero is shown in green and any other count in red.
		    String cBekleyen = (bekleyen == 0) ? "green" : "red";
		    String cImza     = (imzaQ    == 0) ? "green" : "red";
		    String cGonder   = (gonderQ  == 0) ? "green" : "red";

		    // Swing labels render text that starts with html as HTML, so the table lines up the
		    // counters. %6d pads each number to six characters.
		    String kuyruk =
		        "<html>"
		      + "<div style='font-family:monospace;font-size:9px;white-space:nowrap;'>"
		      + "<table cellspacing='0' cellpadding='0' style='border-collapse:collapse;'>"
		      + "<tr>"
		      + "<td style='padding-right:10px;color:" + cSunucu + "'>🌐</td>"
		      + "<td style='padding-right:4px;color:green'>⌛ :</td>"
		      + "<td style='padding-right:10px;width:30px;text-align:right;color:" + cBekleyen + "'>"
		      + String.format("%6d", bekleyen) + "</td>"
		      + "<td style='padding-right:4px;color:green'>📤 :</td>"
		      + "<td style='padding-right:10px;width:30px;text-align:right;color:" + cImza + "'>"
		      + String.format("%6d", imzaQ) + "</td>"
		      + "<td style='padding-right:4px;color:green'>➤ :</td>"
		      + "<td style='padding-right:10px;width:30px;text-align:right;color:" + cGonder + "'>"
		      + String.format("%6d", gonderQ) + "</td>"
		      + "<td style='padding-right:4px;color:green'>✔ :</td>"
		      + "<td style='width:30px;text-align:right;color:green'>"
		      + String.format("%6d", toplamimzamiz) + "</td>"
		      + "</tr>"
		      + "</table>"
		      + "</div>"
		      + "</html>";

		    SwingUtilities.invokeLater(() -> {
		        AnaEkranUI.lblKuyruk.setText(kuyruk);
		        AnaEkranUI.lblKuyruk.setToolTipText(
		            "⌛ Bekleyen: " + bekleyen +
		            " | 📤 İmzalanacak: " + imzaQ +
		            " | ➤ Gönderilecek: " + gonderQ +
		            " | ✔ İmzalanan: " + toplamimzamiz
		        );
		    });
		}
		
		/**
		 * A remote-signing flag of 1 shows the PIN button, marks the PIN to be saved and keeps it
		 * in BELLEK_PIN. Any other value hides the button and sets the flag to "0", but leaves
		 * BELLEK_PIN as it was. The Swing calls here run on the caller's thread, not through
		 * invokeLater.
		 */
		public static void Pin_butonGosterGizle(int uzakImza, String pin) throws Exception {
			if(uzakImza == 1) {
				goster_pinkayitli = true;
				AnaEkranUI.btnPinDurumu.setVisible(goster_pinkayitli);
				AnaEkranUI.btnPinDurumu.revalidate();
				AnaEkranUI.btnPinDurumu.repaint();
				pin_sunucuya_kaydet = "1";
				BELLEK_PIN = pin;
		
			}else {
				goster_pinkayitli = false;
				AnaEkranUI.btnPinDurumu.setVisible(goster_pinkayitli);
				AnaEkranUI.btnPinDurumu.revalidate();
				AnaEkranUI.btnPinDurumu.repaint();
				pin_sunucuya_kaydet = "0";
			}
		}
		

		/**
		 * Each document is stored by its numeric BelgeNo, and a non-numeric one is skipped with a
		 * stack trace. put blocks once 200 numbers are waiting. On interrupt, the remaining
		 * documents are skipped, the caller's list is not cleared and the interrupt flag is
		 * restored. Only a full pass clears the caller's list.
		 */
		public static void belgeyiKuyrugaEkleTopluYeni(List<BelgeData> belgeler) {
			try {
				for(BelgeData belge : belgeler) {
					int key;
					try { key = Integer.parseInt(belge.BelgeNo); } catch (NumberFormatException e) { e.printStackTrace(); continue; }
					belgeImzalanacaklar.put(key, belge);
					
					// A number already waiting is not queued again, but its map entry has just
					// been replaced, so the map holds the newer data. Only a new enqueue resets
					// sayituru.
					if(!imzalanacakKuyruk.contains(key)) {
						imzalanacakKuyruk.put(key);
						sayituru = 0;
					}
				}
				belgeler.clear();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
}
