/*
 * Pulls pending documents from the signing server, queues them for local smart-card signing, and
 * uploads signed results back, while it tracks server availability in shared Islemler state.
 * BelgeleriApiIleCokluAl posts a JSON request to /belgeal and handles two reply shapes. One is a
 * multipart body whose JSON part lists document metadata and whose binary parts carry the payloads
 * in the same order. The other is a plain JSON status reply that can stop the queue. Connection
 * failures put Islemler into an offline state with exponential backoff, which gates the next poll,
 * and any HTTP reply puts it back online. ImzaliBelgeGonder posts one signed document to /yukle as
 * multipart form data, and OturumOlduBildir sends a status notice to /versiyon whose outcome is
 * not reported to the caller.
 */
package telraro.com;

import telraro.cfg.Akillikart.KartYoneticisi;
import telraro.cfg.Akillikart.MotorAyarlari;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiMethodlari {
	/**
	 * Fixed pool of two worker threads; nothing here shuts it down, so purgeBelgeEklemePool and
	 * BelgeEklemePoolBosMu always act on a live pool.
	 */
	public static final ThreadPoolExecutor belgeEklemePool = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);

    /**
     * Drops tasks that are still queued but leaves tasks already running, so the pool may still be
     * busy after this returns.
     */
    public static void purgeBelgeEklemePool() {
        // Pool yapısını bozmadan:
        // 1) Bekleyen görevleri temizle
        belgeEklemePool.getQueue().clear();

        // 2) Cancel edilmiş görevleri kuyruktan uzaklaştırmak için
        belgeEklemePool.purge();
    }
       
    
    /**
     * True only when the queue is empty and no thread reports as active; ThreadPoolExecutor
     * documents getActiveCount as approximate, so the answer is only a snapshot.
     */
    public static boolean BelgeEklemePoolBosMu() {
        // Kuyruk boş mu?
        // ve aktif thread yok mu?
        if (belgeEklemePool.getQueue().isEmpty() && belgeEklemePool.getActiveCount() == 0) {
            return true; // Havuz tamamen boş
        }
        return false; // Hala çalışan veya bekleyen görev var
    }

	/**
	 * Makes one poll; it returns without a request while offline before apiNextTryMs, when the
	 * local queue is full, or when no card is ready and selected.
	 */
	public static void BelgeleriApiIleCokluAl(String siteurl) throws Exception {

		// API kapalıysa ve retry zamanı gelmemişse: istek atma
		long now = System.currentTimeMillis();
		// While offline, polls are skipped until apiNextTryMs, which markOffline sets from the
		// backoff; once markOnline has run, this gate no longer applies.
		if (!Islemler.apiOnline && now < Islemler.apiNextTryMs) {
			return;
		}

		// Kuyrukta 31 veya daha fazla belge varsa API'ye istek atma
		if (Islemler.imzalanacakKuyruk.size() >= 31) {
			// With 31 or more documents already waiting in imzalanacakKuyruk, no request is sent,
			// which keeps the local queue bounded.
			return;
		}

		// The request carries the selected card's identity number and certificate, so nothing is
		// sent without a ready, selected card.
		if (Islemler.isKartHazir() && Islemler.seciliKartVar()) {
			Islemler.log("Pooling-Api", 1);

			String apiUrl = siteurl + "/belgeal";

			X509Certificate certObj = Islemler.getSeciliKartNesnesi().getSertifika();
			// The certificate's DER encoding is sent as Base64 text.
			String certB64 = Base64.getEncoder().encodeToString(certObj.getEncoded());

			// The Kullanici object carries the license holder, the identity number, the Base64
			// certificate and the client instance id; maxAl passes Islemler.Verigetirmesayisi as a
			// string.
			String jsonInput = "{" + //
					"\"veritipi\": \"1\"," + //
					"\"no\": \"1\"," + //
					"\"giris\": \"457979\"," + //
					"\"maxAl\": \"" + Islemler.Verigetirmesayisi + "\"," + //
					"\"Kullanici\": {" + //
					"\"Firma_id\": \"" + MotorAyarlari.getLisansSahibi() + "\"," + //
					"\"tcno\": \"" + Islemler.getSeciliKartNesnesi().getKimlikNo() + "\"," +
					 "\"cert\": \"" + certB64 + "\"," +
					"\"client_id\": \"" + Islemler.CLIENT_INSTANCE_ID + "\"" +
					"}" + //
					"}";

			HttpPost post = new HttpPost(apiUrl);
			// The reply is decompressed by hand further down, and only when Content-Encoding says
			// gzip.
			post.setHeader("Accept-Encoding", "gzip");
			post.setHeader("Content-Type", "application/json; charset=UTF-8");
			post.setEntity(new StringEntity(jsonInput, ContentType.APPLICATION_JSON));

			// try-with-resources closes the response on every return path, including the early
			// returns inside.
			try (CloseableHttpResponse resp = HttpPool.CLIENT.execute(post)) {

				// Called before the status check, so any HTTP reply, even an error status, resets
				// the fail count and the backoff.
				markOnline();// istek attik kesin sunucuya ulasti..
				
		        int code = resp.getStatusLine().getStatusCode();

		        Header contentTypeHeader = resp.getEntity().getContentType();
		        Header contentEncodingHeader = resp.getFirstHeader("Content-Encoding");

		        String contentType = (contentTypeHeader != null) ? contentTypeHeader.getValue() : "";
		        String contentEncoding = (contentEncodingHeader != null) ? contentEncodingHeader.getValue() : "";

		        
				// A non-2xx reply has its body logged and raises a RuntimeException; the outer
				// catch rethrows it unless isConnProblem matches something in its cause chain.
				if (code < 200 || code >= 300) {
	                // hata içeriğini de okuyup logla (multipart/gzip olabilir diye read-all / otomatik açmak iyi)
	                String err = EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
	                Islemler.log("belgeal HTTP " + code + " body=" + err, 2);
	                throw new RuntimeException("belgeal HTTP " + code + " body=" + err);
	            }
		        
				InputStream input = resp.getEntity().getContent();

		        // gzip ise aç
		        if ("gzip".equalsIgnoreCase(contentEncoding)) {
		            // Only an exact, case-insensitive gzip Content-Encoding gets wrapped; any
		            // other encoding is read as is.
		            input = new GZIPInputStream(input);
		        }
		        
		        
				
				// Any content type without application/json is parsed as multipart and needs a
				// boundary parameter, and so is an empty one when the header is absent.
				if (!contentType.toLowerCase().contains("application/json")) {
					String boundary = null;
					String ctLower = contentType.toLowerCase();
					int bi = ctLower.indexOf("boundary=");
			        if (bi >= 0) {
			            // Takes everything after boundary=, trimmed and with quotes removed; for
			            // example multipart/mixed; boundary="abc" gives abc.
			            boundary = contentType.substring(bi + "boundary=".length()).trim().replace("\"", "");
			        }
					
			        if (boundary == null || boundary.isEmpty()) throw new IOException("boundary bulunamadı: " + contentType);
			        
			        byte[] responseBytes = readAllBytes(input);
					// splitMultipart puts the JSON part at index 0, followed by the binary parts
					// in the order they were received.
					List<byte[]> parcalar = splitMultipart(responseBytes, boundary);
					
					// Fewer than two parts means there is no metadata or no payload, so the poll
					// ends quietly and nothing is queued.
					if (parcalar == null || parcalar.size() < 2) {
				       return;
				    }
				    // ---- 1) JSON body ----
				    String jsonPart = new String(parcalar.get(0), StandardCharsets.UTF_8);

				    JSONObject obj = new JSONObject(jsonPart);
				    JSONArray belgeJsonArray = obj.getJSONArray("belgeler");

				    List<Islemler.BelgeData> belgeListesi = new ArrayList<>();
				    
				    // ---- Her belege sırayla eşle ----
				    // Not: JSON'daki belgeler[] sırası = multipart'taki binary part sırası varsayımı.
				    // Daha sağlamı: her belgeNo -> CID eklense, buraya gelir; ama şimdilik sıralı eşleme:
				    for (int i = 0; i < belgeJsonArray.length(); i++) {
				    	
				    	
				        JSONObject meta = belgeJsonArray.getJSONObject(i);
				        // Pairs the i-th metadata entry with part i+1; if belgeler lists more
				        // entries than binary parts arrived, get throws IndexOutOfBoundsException
				        // and the outer catch rethrows it.
				        byte[] payloadBytes = parcalar.get(i + 1);
				        String imzaTip = meta.optString("Imzatip", "");
				        String belgeNo = meta.optString("BelgeNo", "");
				        String sayiimza = meta.optString("sayiimza", "");
				        String yazi = meta.optString("YazilacakMetin", "");
				        String yeniTip = meta.optString("Yenitip", "");
				        String belgeId = meta.optString("BelgeId", "");
				        
				        int bekleyenImza=meta.optInt("toplam",0);
				        // Overwritten on each iteration, so the last entry's toplam is the value
				        // that remains.
				        Islemler.Api_Bekleyen_imza=bekleyenImza;
				        
				        int uzakImza = meta.optInt("uzak_imza", 0);
				        String pinSifreli = meta.optString("pin_sifreli", "");
				        
				        try {
				        // If the user chose to keep the PIN on the server and remote signing is
				        // on, the in-memory PIN is used. Otherwise remote signing gets the
				        // decrypted pin_sifreli, and local signing resets the choice to "0" and
				        // passes pin_sifreli unchanged. Exceptions are swallowed, so a failure
				        // here does not stop the batch.
				        if(Islemler.pin_sunucuya_kaydet.equals("1") && uzakImza==1) {
				        	Islemler.Pin_butonGosterGizle(1,Islemler.BELLEK_PIN);
				        }
				        else if (uzakImza == 1) {
				            Islemler.Pin_butonGosterGizle(uzakImza, KartYoneticisi.PinCoz(pinSifreli));
				        } else {
				        	Islemler.pin_sunucuya_kaydet = "0";
				            Islemler.Pin_butonGosterGizle(uzakImza, pinSifreli);
				        }
				        }catch (Exception e){;}
				        
				        
				        // bunlar sadece bir kere icin, yinede belge apiden gelir MAx olarak her belege bir kere gelicek durum...
				        if(i == 0) {
				        	// These counters are read from the first entry only; optInt keeps the
				        	// current value when the key is missing.
				        	try{ Islemler.SunucuTopimza =meta.optInt("Adet", Islemler.SunucuTopimza);}catch (Exception e11){;}
							try{ Islemler.BekleyenKayit =meta.optInt("BekleyenKayit", Islemler.BekleyenKayit);}catch (Exception e11){;}
							try{ Islemler.BeslemeBelge =meta.optInt("BeslemeBelge", Islemler.BeslemeBelge);}catch (Exception e11){;}
				        }
				        
				        
				        // With hashModu true, each document is queued with its raw payload bytes
				        // and their Base64 text.
				        boolean hashModu = true; // istersen bunu ayar/menuden belirle
				        if (!Islemler.isImzaSureciAktif()) {
				        	Islemler.yazDurum("İmzalamaya belge ekleniyor", "yesil"); // bekliyorum...
				        }
				        
				        Islemler.BelgeData belge;
				        if (hashModu) {
				            // payloadBytes = binary (orijinal belge byte)
				            String hashB64 = Base64.getEncoder().encodeToString(payloadBytes);
				            belge = new Islemler.BelgeData("",imzaTip,belgeNo,payloadBytes,sayiimza,yazi,System.currentTimeMillis(),0L,yeniTip,"0",belgeId,uzakImza,pinSifreli,hashB64);
				        }
				        else {
				            // eski akış:
				            if ("5".equals(imzaTip)) {
				                belge = new Islemler.BelgeData("",imzaTip,belgeNo,payloadBytes,sayiimza,yazi,System.currentTimeMillis(),0L,yeniTip,"0",belgeId,uzakImza,pinSifreli,""); 
				            } else {
				                String xmlText = new String(payloadBytes, StandardCharsets.UTF_8);
				                if (xmlText.startsWith("<?xml")) {
				                    // Strips a leading XML declaration and the whitespace after
				                    // it, so "<?xml version=\"1.0\"?>\n<a/>" becomes "<a/>".
				                    xmlText = xmlText.replaceFirst("^\\s*<\\?xml[^>]+\\?>\\s*", "");
				                }
				                belge = new Islemler.BelgeData(xmlText, imzaTip, belgeNo, null,sayiimza,yazi, System.currentTimeMillis(), 0L, yeniTip, "0", belgeId, uzakImza, pinSifreli, "");
				            }
				        }
				        belgeListesi.add(belge);
				    }

				    // The batch is handed over in one call after all entries are built, so an
				    // exception partway through the loop queues nothing from this reply.
				    Islemler.belgeyiKuyrugaEkleTopluYeni(belgeListesi);
				    // işlem bitti
				    belgeListesi.clear();
				    parcalar.clear();
				    
				    return;
				}
					
				
				// JSon ise
				
				String json = new String(readAllBytes(input), StandardCharsets.UTF_8);
				// Logs the complete JSON reply at level 1.
				Islemler.log("belgeal RESPONSE: " + json, 1);
				
				try {
					// extractJsonValue returns null for an absent key and parseInt(null) throws,
					// so each counter keeps its previous value unless the reply carries a number.
					Islemler.SunucuTopimza = Integer.parseInt(extractJsonValue(json, "Adet"));
				} catch (Exception e) {
				}
				try {
					Islemler.BekleyenKayit = Integer.parseInt(extractJsonValue(json, "BekleyenKayit"));
				} catch (Exception e) {
				}
				try {
					Islemler.BeslemeBelge = Integer.parseInt(extractJsonValue(json, "BeslemeBelge"));
				} catch (Exception e) {
				}

				// UZAK_İMZA, PIN_ŞİFRELİ ve DURUM
				try {
					// If uzak_imza is missing or not numeric, parseInt throws and the empty catch
					// skips both the PIN handling and the durum check, so control falls through to
					// the toplam check.
					int uzakImza = Integer.parseInt(extractJsonValue(json, "uzak_imza"));
					String pinSifreli = extractJsonValue(json, "pin_sifreli");
					
				      
					
			        if(Islemler.pin_sunucuya_kaydet.equals("1") && uzakImza==1) {
			        	Islemler.Pin_butonGosterGizle(1,Islemler.BELLEK_PIN);
			        }
					else if (uzakImza == 1) {
		            Islemler.Pin_butonGosterGizle(uzakImza, KartYoneticisi.PinCoz(pinSifreli));
			        } else {
			        	Islemler.pin_sunucuya_kaydet = "0";
			            Islemler.Pin_butonGosterGizle(uzakImza, pinSifreli);
			        }
			        
					String durumStr = extractJsonValue(json, "durum");
					Islemler.log("belgeal durum field: [" + durumStr + "]", 1);

					// -1 stands for a durum that is missing or not numeric, and that value lands
					// in default.
					int programDurum = -1;
					try {
						programDurum = Integer.parseInt(durumStr);
					} catch (Exception ee) {
					}

					// Although default is written before case 100, Java matches the case labels
					// first. 100 breaks out and continues, 102 reports missing permission, and
					// every other value, such as -1, reports an unregistered user. Both stop paths
					// notify the server, stop the queue and return.
					switch (programDurum) {
					// 102 -> imzalama izni kapalı (yönetici izin vermemiş olabilir)
					case 102: {
						String mesaj102 = extractJsonValue(json, "mesaj");
						if (mesaj102 == null || mesaj102.trim().isEmpty()) {
							mesaj102 = "İmzalama izniniz yok. Sistem yöneticinizle görüşün.";
						}

						Islemler.yazIslem(mesaj102, "kirmizi");
						Islemler.yazDurum("Yönetici izni gerekli", "kirmizi");

						// api ile sunucuya haber ver
						OturumOlduBildir("YETKI_KAPALI");
						KuyrukYonetimi.StopFlushAll();
						Islemler.log("YETKI_KAPALI durum=102 mesaj=" + mesaj102, 2);
						return;
					}

					default: {
						Islemler.yazIslem("Kullanıcı sisteme kayıtlı değil! (durum=" + durumStr + ")", "kirmizi");
						Islemler.yazDurum("İlgili firma iletişime geçiniz!", "kirmizi");

						// api ile sunucuya haber ver
						OturumOlduBildir("KULLANICI_KAYITLI_DEGIL");
						KuyrukYonetimi.StopFlushAll();
						Islemler.log("KULLANICI_KAYITLI_DEGIL durum=" + durumStr, 2);
						return;
					}

					// 100 -> kullanıcı kayıtlı, devam et
					case 100: {
						break;
					}
					}

				} catch (Exception e) {
				}

				// İMZALANACAK BELGE YOKSA
				// 1) Önce yapısal JSON response var mı diye bak (toplam/sonuc)
				try {
					// Reached when durum was 100 or when the status block was skipped.
					JSONObject obj = new JSONObject(json);

					// toplam = 0 veya sonuc gibi yapı varsa burada karar ver
					if (obj.has("toplam") && obj.optInt("toplam", 0) == 0) {

						if (!Islemler.isImzaSureciAktif()) {
							String mesaj = extractJsonValue(json, "mesaj");
							Islemler.Api_Bekleyen_imza = 0;
							Islemler.yazIslem(mesaj, "yesil");
							Islemler.yazDurum("İmzalamaya hazır", "yesil");
							Islemler.GuncelleYazilar(null);
						}
						return;
					}

					// A reply with a sonuc field ends the poll with no further handling.
					if (obj.has("sonuc")) {
						// başka mesaj vardır
						return;
					}

					// Any other JSON shape is only logged.
					Islemler.log("Beklenmeyen JSON:" + json, 2);

				} catch (Exception jsonEx) {
					// JSON parse edilemiyorsa düz response gelmiştir
					Islemler.log("JSON parse hatası:" + json, 2);
				}

			}

			catch (Exception ex) {
				// Only connection-type failures switch to offline and are swallowed; every other
				// exception, including the non-2xx RuntimeException, reaches the caller.
				if (isConnProblem(ex)) {
			        markOffline(ex);
			        return;
			    }				
				throw ex;
			}

		}
	}

	/**
	 * Returns true only for a 2xx reply whose JSON sonuc is "1". A null document, a non-2xx status
	 * or a body that cannot be parsed gives false, while failures inside execute propagate as
	 * exceptions.
	 */
	public static boolean ImzaliBelgeGonder(String siteurl, Islemler.BelgeData imzaliBelge, String sunucuNo) throws Exception {

		if (imzaliBelge == null)
			return false;

		// One trailing slash is removed, so a base ending in "/api/" gives "/api/yukle"; a null
		// base gives just "/yukle".
		String s = (siteurl == null) ? "" : siteurl.trim();
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);

		String apiUrl = s + "/yukle";

		// Multipart için ham bytes lazım
		byte[] fileBytes = imzaliBelge.Belgebyte;
		// Falls back to the UTF-8 bytes of xml when Belgebyte is null or empty; if both are empty,
		// the method throws.
		if ((fileBytes == null || fileBytes.length == 0) && imzaliBelge.xml != null) {
			fileBytes = imzaliBelge.xml.getBytes(StandardCharsets.UTF_8);
		}
		if (fileBytes == null || fileBytes.length == 0)
			throw new Exception("Gönderilecek file byte[] boş!");

		// alanlar
		String id = SafeStr(imzaliBelge.BelgeNo);
		String tcno = SafeStr(Islemler.getSeciliKartNesnesi().getKimlikNo());
		
		
		if (tcno.isEmpty() || "-".equals(tcno)) {
		    try {
		    	tcno = SafeStr(Islemler.getSeciliKartNesnesi().getKimlikNo());
		    } catch (Exception ignore) {
		    }
		}
		String firma_id = "";
		try {
			firma_id = SafeStr(MotorAyarlari.getLisansSahibi());
		} catch (Throwable t) {
			// Any Throwable from the license lookup, errors included, replaces firma_id with
			// "JAVA".
			firma_id = "JAVA";
		}

		String belge_tipi = SafeStr(imzaliBelge.BelgeTipi);
		String imza_tipi = SafeStr(imzaliBelge.imzaTipi);
		String belgeIdStr = SafeStr(imzaliBelge.BelgeId);

		HttpPost post = new HttpPost(apiUrl);

		// MULTIPART BUILD
		MultipartEntityBuilder b = MultipartEntityBuilder.create();

		b.addPart("id", new StringBody(id, ContentType.TEXT_PLAIN));
		b.addPart("tcno", new StringBody(tcno, ContentType.TEXT_PLAIN));
		b.addPart("firma_id", new StringBody(firma_id, ContentType.TEXT_PLAIN));
		b.addPart("belge_tipi", new StringBody(belge_tipi, ContentType.TEXT_PLAIN));
		b.addPart("imza_tipi", new StringBody(imza_tipi, ContentType.TEXT_PLAIN));
		b.addPart("BelgeId", new StringBody(belgeIdStr, ContentType.TEXT_PLAIN));
		// Both values come from shared Islemler state that the polling code sets while it handles
		// PINs.
		b.addPart("pin_sunucuya_kaydet", new StringBody(Islemler.pin_sunucuya_kaydet, ContentType.TEXT_PLAIN));
		b.addPart("bellek_pin", new StringBody(Islemler.BELLEK_PIN, ContentType.TEXT_PLAIN));
		
		// HASH MOD: hash varsa mode ve hash alanlarını da ekle
		if (imzaliBelge.hashBase64 != null && !imzaliBelge.hashBase64.trim().isEmpty()) {
			b.addPart("mode", new StringBody("hash", ContentType.TEXT_PLAIN));
			b.addPart("hash", new StringBody(imzaliBelge.hashBase64.trim(), ContentType.TEXT_PLAIN));
		}

		
		// file part (binary .bin)
		b.addPart("file", new ByteArrayBody(fileBytes, ContentType.APPLICATION_OCTET_STREAM, "payload.bin"));

		post.setEntity(b.build());

		try (CloseableHttpResponse resp = HttpPool.CLIENT.execute(post)) {
			int code = resp.getStatusLine().getStatusCode();
			String body = "";
			try {
				// If reading the body fails, body stays empty; the JSON parse then fails and a 2xx
				// reply still yields false.
				body = EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
			} catch (Exception ignore) {
			}

			if (code < 200 || code >= 300) {
				Islemler.log("YUKLE HTTP" + code + " body=" + body, 2);
				return false;
			}

			try {
				JSONObject obj = new JSONObject(body);
				String sonuc = obj.optString("sonuc", "").trim();
				return "1".equals(sonuc);
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Maps null to "" and anything else to its trimmed toString.
	 */
	private static String SafeStr(Object o) {
		if (o == null)
			return "";
		String s = o.toString().trim();

		return s;
	}

	/**
	 * Walks the whole cause chain. ConnectException and SocketTimeoutException match by type and
	 * ConnectionPoolTimeoutException by class name. Lowercased message fragments also match, so
	 * the non-2xx RuntimeException counts too if its body text contains "timed out" or "connect
	 * to".
	 */
	private static boolean isConnProblem(Exception e) {
	    Throwable t = e;
	    while (t != null) {
	        String n = t.getClass().getName();
	        if (t instanceof ConnectException) return true;
	        if (t instanceof SocketTimeoutException) return true;
	        if (n.contains("ConnectionPoolTimeoutException")) return true;

	        String msg = t.getMessage() == null ? "" : t.getMessage().toLowerCase();
	        if (msg.contains("connection refused")) return true;
	        if (msg.contains("connect to")) return true;
	        if (msg.contains("timed out")) return true;

	        t = t.getCause();
	    }
	    return false;
	}

	private static void markOffline(Exception e) {
	    Islemler.apiOnline = false;
	    // The fail count is raised before the delay is computed, so the first failure uses c=1.
	    int c = ++Islemler.apiFailCount;

	    // 2s,4s,8s,16s, sonra en fazla 30s
	    int backoff = (int) Math.min(Islemler.API_BACKOFF_MAX_MS, 1_000L * (1L << Math.min(5, c))); 
	    Islemler.apiNextTryMs = System.currentTimeMillis() + backoff;

	    Islemler.yazDurum("Sunucu ile iletişim kesildi.", "kirmizi");
	    Islemler.log("API OFFLINE backoff=" + backoff + "ms reason=" + e.getMessage(), 2);
	}

	/**
	 * The green status text appears only on the change from offline to online; the reset makes the
	 * next failure start again at c=1.
	 */
	private static void markOnline() {
	    if (!Islemler.apiOnline) {
	        Islemler.yazDurum("Sunucu ile bağlantı kuruldu.", "yesil");
	    }
	    Islemler.apiOnline = true;
	    Islemler.apiFailCount = 0;
	    Islemler.apiNextTryMs = 0L;
	}
	
	
// <editor-fold desc="OturumOlduBildir">
	
	public static void OturumOlduBildir(String reason) {
		// Every Exception is swallowed and the response is closed unread, so callers never learn
		// whether the notice arrived.
		try {
			// Endpoint: API_URL üzerinde /versiyon
			String apiUrl = Islemler.API_URL + "/versiyon";

			// apiUrl boşsa sorun çıkartma
			if (apiUrl == null || apiUrl.trim().isEmpty())
				return;

			// TCNO bazı durumlarda içeride olmayabilir (yine de boş geçme)
			String tc = "--";
			try {
				// The identity number stays "--" when no card is selected, when the number is
				// blank, or when reading it throws.
				if (Islemler.getSeciliKartNesnesi() != null) {
					
					if (Islemler.getSeciliKartNesnesi().getKimlikNo() != null
							&& !Islemler.getSeciliKartNesnesi().getKimlikNo().trim().isEmpty()) {
						tc = Islemler.getSeciliKartNesnesi().getKimlikNo().trim();
					}
				}
			} catch (Throwable ignore) {
			}

			JSONObject kullanici = new JSONObject();
			kullanici.put("Firma_id", MotorAyarlari.getLisansSahibi());
			kullanici.put("tcno", tc);
			
			JSONObject req = new JSONObject();
			// Apart from veritipi, which carries the reason, and the identity values, the request
			// fields are fixed strings.
			req.put("Data", "2");

			// no: çağrıyı ayırt et
			req.put("no", "Versiyon");

			// veritipi: reason yazılır
			// Örn: YETKI_KAPALI / KULLANICI_KAYITLI_DEGIL / ...
			req.put("veritipi", reason);

			// giris sabit kalsın
			req.put("giris", "457979");

			req.put("Kullanici", kullanici);

			req.put("client_id", Islemler.CLIENT_INSTANCE_ID);

			// Gönder
			HttpPost post = new HttpPost(apiUrl);
			post.setHeader("Content-Type", "application/json; charset=UTF-8");
			post.setEntity(new StringEntity(req.toString(), ContentType.APPLICATION_JSON));

			// The response is opened only so that it is closed and its connection released.
			try (CloseableHttpResponse resp = HttpPool.CLIENT.execute(post)) {
				// Yanıt işlenmez; sadece bildirim gönderilir.
			}

		} catch (Exception ignore) {
			// sessizce geç (UI bozulmasın)
		}
	}
//</editor-fold>	


	public static String extractJsonValue(String json, String key) {

		try {

			// The pattern allows no whitespace between the key's closing quote and the colon, and
			// the first match anywhere wins, including inside nested objects.
			String search = "\"" + key + "\":";

			int startIndex = json.indexOf(search);

			if (startIndex == -1)
				return null;

			startIndex += search.length();

			char startChar = json.charAt(startIndex);

			// A quoted value runs to the next quote, so "durum":"100" gives 100. An unquoted value
			// runs to the next comma or closing brace, so {"Adet":5,"x":1} gives 5. With a space
			// after the colon, the value comes back with its quotes.
			if (startChar == '"') {

				int endIndex = json.indexOf("\"", startIndex + 1);

				return json.substring(startIndex + 1, endIndex);

			} else {

				int endIndex = json.indexOf(",", startIndex);

				if (endIndex == -1)
					endIndex = json.indexOf("}", startIndex);

				return json.substring(startIndex, endIndex).trim();

			}

		} catch (Exception e) {

			// Any exception, such as a key at the very end of the string or a value with no
			// closing delimiter, yields null.
			return null;

		}

	}
	
	// ================= Multipart helper =================
	private static byte[] readAllBytes(InputStream is) throws IOException {
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    // Reads in 14096-byte chunks until read returns 0 or -1.
	    byte[] tmp = new byte[14096];
	    int n;
	    while ((n = is.read(tmp)) > 0) buffer.write(tmp, 0, n);
	    return buffer.toByteArray();
	}

	// raw byte array multipart splitter
	private static List<byte[]> splitMultipart(byte[] raw, String boundary) {
	    List<byte[]> parts = new ArrayList<>();
	    // ISO-8859-1 maps each character to a single byte, so the byte patterns match the raw body
	    // exactly.
	    byte[] boundaryBytes = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
	    byte[] crlf          = "\r\n".getBytes(StandardCharsets.ISO_8859_1);
	    byte[] headerSep     = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

	    int pos = 0;

	    // İlk boundary
	    int firstBoundary = indexOf(raw, boundaryBytes, pos);
	    // A body with no boundary at all gives an empty list, which the caller treats as nothing
	    // to queue.
	    if (firstBoundary < 0) return parts;
	    pos = firstBoundary + boundaryBytes.length;

	    while (true) {
	        // boundary sonrası CRLF
	        if (pos + 2 <= raw.length && raw[pos] == '\r' && raw[pos + 1] == '\n') pos += 2;

	        // Sonraki boundary: başı \r\n-- şeklinde aranıyor (ilk frame için pos zaten crlf sonrası)
	        int nextBoundary = indexOf(raw, crlf, pos);
	        int boundaryPos = -1;

	        // crlf + boundaryBytes gerçekten geliyor mu diye doğrula
	        while (nextBoundary >= 0) {
	            int candidate = nextBoundary + crlf.length;
	            if (candidate + boundaryBytes.length <= raw.length) {
	                byte[] sub = Arrays.copyOfRange(raw, candidate, candidate + boundaryBytes.length);
	                if (Arrays.equals(sub, boundaryBytes)) {
	                    boundaryPos = candidate;
	                    break;
	                }
	            }
	            nextBoundary = indexOf(raw, crlf, nextBoundary + crlf.length);
	        }

	        // If no further delimiter is found, parsing stops and the current unterminated part is
	        // dropped.
	        if (boundaryPos < 0) break;

	        int partEnd = boundaryPos;

	        // Header/body ayır
	        int headerEnd = indexOf(raw, headerSep, pos);
	        // A part with no blank line before the next delimiter ends parsing, and the parts
	        // collected so far are returned.
	        if (headerEnd < 0 || headerEnd >= partEnd) return parts;

	        int bodyStart = headerEnd + headerSep.length;
	        // partEnd lies just past the CRLF that precedes the delimiter, so the next step
	        // removes those two bytes from the body.
	        int bodyEnd   = partEnd;

	        // body sonu CRLF sıyır (boundary'ye ait olan)
	        if (bodyEnd - 2 >= bodyStart && raw[bodyEnd - 2] == '\r' && raw[bodyEnd - 1] == '\n') {
	            bodyEnd -= 2;
	        }

	        String headerText = new String(raw, pos, headerEnd - pos, StandardCharsets.ISO_8859_1).toLowerCase();
	        byte[] bodyBytes  = Arrays.copyOfRange(raw, bodyStart, bodyEnd);

	        // JSON -> başa, octet-stream -> ardına
	        if (headerText.contains("application/json")) {
	            // JSON parts are inserted at index 0 and octet-stream parts are appended; parts of
	            // any other type are discarded, and with two JSON parts the later one ends up
	            // first.
	            parts.add(0, bodyBytes);
	        } else if (headerText.contains("application/octet-stream")) {
	            parts.add(bodyBytes);
	        }

	        // Boundary'den hemen sonra "--" geliyorsa bitiş
	        int afterBoundary = boundaryPos + boundaryBytes.length;
	        // A "--" right after the delimiter marks the closing boundary; otherwise scanning
	        // resumes just after the delimiter.
	        if (afterBoundary + 2 <= raw.length && raw[afterBoundary] == '-' && raw[afterBoundary + 1] == '-') {
	            break; // final boundary
	        }

	        pos = afterBoundary;
	    }

	    return parts;
	}

	private static int indexOf(byte[] src, byte[] target, int from) {
	    // Plain byte-by-byte search; it returns -1 when the target is longer than what remains
	    // after from.
	    for (int i = from; i <= src.length - target.length; i++) {
	        boolean ok = true;
	        for (int j = 0; j < target.length; j++) {
	            if (src[i + j] != target[j]) { ok = false; break; }
	        }
	        if (ok) return i;
	    }
	    return -1;
	}
	
}
