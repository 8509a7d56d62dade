/*
 * Builds and runs the main signing window: a fixed-size frame with absolute-positioned certificate
 * rows, a PIN-status button, three status lines and a clock. The constructor lays out the widgets,
 * starts a one-second clock timer, and then hands startup to a background thread running
 * sistemHazirlikSekansi. That sequence checks the internet, starts the licence engine, updates the
 * title and footer, and then either loads a PFX test certificate or starts the card watcher. In
 * online mode this last step runs only after OnlineGate's server check succeeds. The certificate
 * and status labels are public statics that stay null until a frame has been constructed, so
 * SertifikaGoster must not run before that.
 */
package telraro.com;

import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.MotorAyarlari;
import telraro.cfg.Akillikart.PfxYukleyici;
import telraro.cfg.Akillikart.SistemBaslatici;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class AnaEkranUI extends JFrame {

	/**
	 * Static so other code can reach the panel; the PIN-cancel dialogs also use it as their parent
	 * component.
	 */
	public static JPanel contentPane;
	private JLabel lblSertifikaBilginiz;

	private JLabel lblIslemBaslik;
	private JLabel lblDurumBaslik;
	private JLabel lblKuyrukBaslik;

	/**
	 * These value labels are created in the constructor and rewritten by SertifikaGoster; each
	 * starts as "-" until a certificate is shown.
	 */
	public static JLabel lblCertTur; // Tip
	public static JLabel lblCertSahip; // Sahibi
	public static JLabel lblCertVknTckn; // TCKN/VKN
	public static JLabel lblCertGecerlilik; // Başlangıç - Bitiş
	public static JLabel lblCertVeren; // Veren CA / Issuer
	public static JLabel lblCertSeri; // Seri No
	public static JLabel lblCertAlgoritma; // Algoritma

	public static JLabel lblYapilanIslem;
	public static JLabel lblBaglantiDurum;
	public static JLabel lblKuyruk;
	public static JLabel lblSaat;
	public static JLabel lblimza;

	public static JLabel lblPindurumu;
	public static JButton btnPinDurumu;
	private JLabel lblAltBilgi;
	/**
	 * The timer is kept in a field so it stays reachable for the lifetime of the frame.
	 */
	private Timer tmsaat;

	/**
	 * Create the frame.
	 */
	public AnaEkranUI() {
		Islemler.Client_yap();

		setResizable(false);

		setIconImage(Toolkit.getDefaultToolkit().getImage("logo.png"));

		setBackground(Color.WHITE);
		setTitle(Islemler.KisaUnvan + " V:" + Islemler.VERSIYON);
		setBounds(100, 100, 410, 318);
		// Closing is handled only by the listener below, so a window close never skips the
		// confirmation and the "Kapat" notification.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent windowEvent) {
				if (JOptionPane.showConfirmDialog(AnaEkranUI.this, "Uygulamayı kapatmak istediğinize emin misiniz?", "Close Window?",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					// The notification must be sent before System.exit, because exit stops the JVM
					// and nothing after it runs.
					ApiMethodlari.OturumOlduBildir("Kapat");
					System.exit(0);
				}
			}
		});

		contentPane = new JPanel();
		contentPane.setBackground(new Color(255, 255, 255));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// With a null layout, every component is placed by setBounds in pixels; the non-resizable
		// frame keeps those positions aligned.
		contentPane.setLayout(null);

		// Başlık
		lblSertifikaBilginiz = new JLabel("Sertifika Bilginiz");
		lblSertifikaBilginiz.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblSertifikaBilginiz.setBounds(5, 5, 120, 14);
		contentPane.add(lblSertifikaBilginiz);

		// =========================
		// CERT ALANLARI
		// =========================
		final Font fEtiket = new Font("Tahoma", Font.PLAIN, 9);
		final Font fDeger = new Font("Tahoma", Font.BOLD, 9);

		// Row grid: each row starts 20 px below the previous one, so Tip is at 25, Sahibi 45,
		// VKN/TCKN 65, Geçerlilik 85, Veren 105, Seri No 125 and Algoritma 145.
		final int xEtiket = 5;
		final int xDeger = 62;// deger yazisi baslangic yeri sol
		int y = 25;// ilk satirin ust baslangic yeri
		int h = 13;// label yazisi yukseklik
		final int dy = 20;// label yazisi birbiri altindaki mesafe

		// Tip
		JLabel lblTip = new JLabel("Tip:");
		lblTip.setFont(fEtiket);
		lblTip.setBounds(xEtiket, y, 85, h);
		contentPane.add(lblTip);

		lblCertTur = new JLabel("-");
		lblCertTur.setFont(fDeger);
		lblCertTur.setBounds(xDeger, y, 296, h);
		contentPane.add(lblCertTur);
		
		
		// Pin KAYITLI
		btnPinDurumu = new JButton();
		
		btnPinDurumu.setFont(fDeger);
		// Positioned from the Tip row (y - 5 = 20) so the button sits beside it; left alignment
		// keeps the start of the text visible inside the 410 px frame.
		btnPinDurumu.setBounds(305, y - 5, 220, 20);
		btnPinDurumu.setHorizontalAlignment(SwingConstants.LEFT);
		
		btnPinDurumu.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Başlangıçta yeşil tik Pin Kayıtlı	
		String normalText = "<html><div style='text-align:left'><span style='color:green'>✔</span> Pin Kayıtlı</div></html>";
		String hoverText = "<html><div style='text-align:left'><u><span style='color:#1e90ff'>✔ Pin Kayıtlı</span></u></div></html>";

		btnPinDurumu.setText(normalText);
		
		// Swaps between the two HTML texts on hover while the PIN is kept on the server. Once a
		// click has cancelled it, the cancelled text stays.
		btnPinDurumu.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				btnPinDurumu.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				// The constant-first equals keeps a null flag from throwing; once the flag is "0",
				// hovering no longer replaces the red cancelled text.
				if ("1".equals(Islemler.pin_sunucuya_kaydet)) btnPinDurumu.setText(hoverText);
			}

			public void mouseExited(MouseEvent e) {
				btnPinDurumu.setCursor(Cursor.getDefaultCursor());
				if ("1".equals(Islemler.pin_sunucuya_kaydet)) btnPinDurumu.setText(normalText);
			}
		});
		
		contentPane.add(btnPinDurumu);
		
		
		// With no border, focus ring or fill, the button renders like a link over the white panel.
		btnPinDurumu.setBorderPainted(false);
		btnPinDurumu.setFocusPainted(false);
		btnPinDurumu.setContentAreaFilled(false);
		btnPinDurumu.setOpaque(false);
		
		// The flag is read once here, so later changes to goster_pinkayitli do not show or hide
		// the button.
		btnPinDurumu.setVisible(Islemler.goster_pinkayitli);
		btnPinDurumu.setToolTipText("Sunucu Pin işlemleri için tıklayın");
		
		y += dy;

		// Sahibi
		JLabel lblSahip = new JLabel("Sahibi:");
		lblSahip.setFont(fEtiket);
		lblSahip.setBounds(xEtiket, y, 85, h);
		contentPane.add(lblSahip);

		lblCertSahip = new JLabel("-");
		lblCertSahip.setFont(fDeger);
		lblCertSahip.setBounds(xDeger, y, 296, h);
		contentPane.add(lblCertSahip);
		y += dy;

		// VKN/TCKN
		JLabel lblVkn = new JLabel("VKN/TCKN:");
		lblVkn.setFont(fEtiket);
		lblVkn.setBounds(xEtiket, y, 85, h);
		contentPane.add(lblVkn);

		lblCertVknTckn = new JLabel("-");
		lblCertVknTckn.setFont(fDeger);
		lblCertVknTckn.setBounds(xDeger, y, 296, h);
		contentPane.add(lblCertVknTckn);
		y += dy;

		// Geçerlilik
		JLabel lblGecerlilik = new JLabel("Geçerlilik:");
		lblGecerlilik.setFont(fEtiket);
		lblGecerlilik.setBounds(xEtiket, y, 85, h);
		contentPane.add(lblGecerlilik);

		lblCertGecerlilik = new JLabel("-");
		lblCertGecerlilik.setFont(fDeger);
		lblCertGecerlilik.setBounds(xDeger, y, 296, h);
		contentPane.add(lblCertGecerlilik);
		y += dy;

		// Veren
		JLabel lblVeren = new JLabel("Veren:");
		lblVeren.setFont(fEtiket);
		lblVeren.setBounds(xEtiket, y, 85, h);
		contentPane.add(lblVeren);

		lblCertVeren = new JLabel("-");
		lblCertVeren.setFont(new Font("Tahoma", Font.BOLD, 8));
		// The issuer row is taller (13 + 20 = 33 px), wider and uses a smaller font, so the
		// HTML-wrapped issuer name can break onto a second line.
		lblCertVeren.setBounds(xDeger, y, 366, h + 20);
		contentPane.add(lblCertVeren);
		y += dy;

		// Seri No satırı için yükseklik artırılır
		h += 30;
		JLabel lblSeri = new JLabel("Seri No:");
		lblSeri.setFont(fEtiket);
		lblSeri.setBounds(xEtiket, y, 85, h);
		contentPane.add(lblSeri);

		lblCertSeri = new JLabel("-");
		lblCertSeri.setFont(fDeger);
		lblCertSeri.setBounds(xDeger, y, 296, h);
		contentPane.add(lblCertSeri);
		y += dy;
		h -= 10;

		// Algo
		JLabel lblAlgo = new JLabel("Algoritma:");
		lblAlgo.setFont(fEtiket);
		lblAlgo.setBounds(xEtiket, y, 85, h);
		contentPane.add(lblAlgo);

		lblCertAlgoritma = new JLabel("-");
		lblCertAlgoritma.setFont(fDeger);
		lblCertAlgoritma.setBounds(xDeger, y, 296, h);
		contentPane.add(lblCertAlgoritma);

		// =========================
		// Alt Bilgilendirme
		// =========================
		lblAltBilgi = new JLabel(
				"<html><div style=\"text-align:center\">5070 Sayılı Elektronik İmza Kanununa uygun olarak <br> güvenli elektronik imza kurallarına uymaktadır.<br/></div></html>");
		lblAltBilgi.setHorizontalAlignment(SwingConstants.CENTER);
		// This is only the initial text; altBilgiGuncelle replaces it with the licence title
		// prepended once startup reaches that point.
		lblAltBilgi.setBounds(10, 153, 378, 55);
		lblAltBilgi.setFont(new Font("Tahoma", Font.PLAIN, 9));
		contentPane.add(lblAltBilgi);

		// =========================
		// Durum Alanı
		// =========================
		lblIslemBaslik = new JLabel("İşlem");
		lblIslemBaslik.setFont(new Font("Tahoma", Font.PLAIN, 9));
		lblIslemBaslik.setBounds(5, 199, 89, 14);
		contentPane.add(lblIslemBaslik);

		lblDurumBaslik = new JLabel("Durum");
		lblDurumBaslik.setFont(new Font("Tahoma", Font.PLAIN, 9));
		lblDurumBaslik.setBounds(5, 224, 66, 14);
		contentPane.add(lblDurumBaslik);

		lblKuyrukBaslik = new JLabel("Kuyruk");
		lblKuyrukBaslik.setFont(new Font("Tahoma", Font.PLAIN, 9));
		lblKuyrukBaslik.setBounds(5, 244, 66, 14);
		contentPane.add(lblKuyrukBaslik);

		lblYapilanIslem = new JLabel("");
		lblYapilanIslem.setFont(new Font("Tahoma", Font.BOLD, 9));
		lblYapilanIslem.setBounds(76, 199, 312, 14);
		contentPane.add(lblYapilanIslem);

		lblBaglantiDurum = new JLabel("");
		lblBaglantiDurum.setFont(new Font("Tahoma", Font.BOLD, 9));
		lblBaglantiDurum.setBounds(76, 224, 312, 14);
		contentPane.add(lblBaglantiDurum);

		lblKuyruk = new JLabel("");
		lblKuyruk.setFont(new Font("Tahoma", Font.BOLD, 9));
		lblKuyruk.setBounds(76, 244, 312, 14);
		contentPane.add(lblKuyruk);

		lblSaat = new JLabel("");
		lblSaat.setBounds(275, 264, 169, 14);
		contentPane.add(lblSaat);

		lblimza = new JLabel("Powered by signapp.example");
		lblimza.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 9));
		lblimza.setForeground(new Color(120, 120, 120));
		lblimza.setBounds(1, 264, 165, 14);
		contentPane.add(lblimza);
		
		// Cancels the server-kept PIN in stages: each refusal, cancel, empty entry or mismatch
		// returns early and leaves BELLEK_PIN and the flag unchanged.
		btnPinDurumu.addActionListener(e -> {

		    // 1) Onay
		    int onay = JOptionPane.showConfirmDialog(
		            contentPane,
		            "Sunucudan pin kodunu iptal etmek istediğinize emin misiniz?",
		            "Onay",
		            JOptionPane.YES_NO_OPTION,
		            JOptionPane.WARNING_MESSAGE
		    );
		    if (onay != JOptionPane.YES_OPTION) return;

		    // 2) PIN al (maskeli)
		    javax.swing.JPasswordField pf = new javax.swing.JPasswordField();
		    int r = JOptionPane.showConfirmDialog(
		            contentPane,
		            pf,
		            "İptal için PIN'i tekrar girin:",
		            JOptionPane.OK_CANCEL_OPTION,
		            JOptionPane.QUESTION_MESSAGE
		    );
		    if (r != JOptionPane.OK_OPTION) return;

		    // The masked characters become a String and surrounding spaces are dropped, so " 1234
		    // " matches a stored "1234".
		    String girilenPin = new String(pf.getPassword()).trim();

		    if (girilenPin.isEmpty()) {
		        JOptionPane.showMessageDialog(contentPane, "PIN boş olamaz.", "Hata", JOptionPane.ERROR_MESSAGE);
		        return;
		    }

		    // 3) PIN kontrol
		    if (!girilenPin.equals(Islemler.BELLEK_PIN)) {
		        JOptionPane.showMessageDialog(contentPane, "PIN hatalı. İşlem iptal edildi.", "Hata", JOptionPane.ERROR_MESSAGE);
		        return;
		    }

		    // 4) Bellekteki PIN'i sil, sunucuya kaydetmeyi kapat
		    Islemler.BELLEK_PIN = "";
		    // Setting the flag to "0" also freezes the hover listener, so the red cancelled text
		    // set below stays in place.
		    Islemler.pin_sunucuya_kaydet = "0";

		    // 5) Sunucuya iptal bildir
		    ApiMethodlari.OturumOlduBildir("PIN_IPTAL");

		    // 6) Kullanıcı bilgilendir
		    JOptionPane.showMessageDialog(contentPane, "PIN sunucudan iptal edildi.", "Bilgi", JOptionPane.INFORMATION_MESSAGE);

		    // 7) UI güncelle (kırmızı alert)
		    btnPinDurumu.setText("<html><span style='color:red'><b>✘ Pin İptal Edildi</b></span></html>");
		});
		
		// The clock starts before any startup work, so it ticks even while the background sequence
		// waits on network calls.
		baslatSaat();

		// Posting first defers the thread until the current EDT task ends; under main that task
		// includes setVisible, so the window is shown before startup work begins off the UI
		// thread.
		SwingUtilities.invokeLater(() -> {
			new Thread(() -> sistemHazirlikSekansi()).start();
		});

	}

	/**
	 * Sıralı çalışır: internet → activate → unvan/başlama → izinler → (pfx/kart + "Kart bekleniyor"
	 * en son)
	 */
	private void sistemHazirlikSekansi() {
		// Every failure stage returns early; anything not caught inside is reported once as an
		// unexpected error.
		try {
			// 1) İnternet yoksa BURADA DUR
			Islemler.yazIslem("İnternet bağlantısı kontrol ediliyor...", "yesil");
			Islemler.yazDurum("İnternet bağlantısı kontrol ediliyor!", "kirmizi");

			String internet = Islemler.InternetKontrol();
			// Only "2" stops startup here; any other result, including null, is treated as
			// connected.
			if ("2".equals(internet)) {
				Islemler.yazIslem("İnternet yok!", "kirmizi");
				Islemler.yazDurum("Bağlantı yok", "kirmizi");
				return;
			}

			Islemler.yazDurum("İnternet bağlantısı tamam", "yesil");
			Islemler.yazIslem("İmza sistemi başlatılıyor...", "yesil");

			// 2) Activate - Lisans Kontrolü
			try {
				// If the licence start throws, the catch below reports the error and returns, so
				// no card or PFX wait is started.
				SistemBaslatici.baslat("lisans");
			} catch (Exception es) {
				// Hata mesajı "Lisans süresi" içeriyorsa lisans hatası olarak gösterilir
				String msg = es.getMessage();

				if (msg != null && msg.contains("Lisans süresi")) {
					Islemler.yazIslem("İmza sistemi başlatılamadı!.", "kirmizi");

					Islemler.yazDurum(msg, "kirmizi");
					
					Islemler.yazKuyruk("Lütfen signapp.example ile iletişime geçiniz!", "kirmizi");

				} else {
					// Diğer bir hata ise
					Islemler.yazDurum("Hata: " + (msg != null ? msg : es.toString()), "kirmizi");

				}
				return; // KRİTİK: hata varsa akışı burada durdurur, kart bekletmez.
			}

			// Lisans süresi dolmamışsa akış buraya gelir
			Islemler.yazIslem("Başlama Zamanı: " + MotorAyarlari.getStartTarih(), "yesil");
			Islemler.yazIslem("İmza sistemi hazır.", "yesil");
			// The server URL from the engine settings is copied into both URL fields.
			Islemler.API_URL_VERSIYON = MotorAyarlari.getSunucuUrl();
			Islemler.API_URL = Islemler.API_URL_VERSIYON;
			Islemler.yazIslem(Islemler.API_URL_VERSIYON, "yesil");
			// 3) Unvan + başlama bilgisi
			Islemler.KisaUnvan = MotorAyarlari.getLisansUnvan();
			setTitle(Islemler.KisaUnvan + " V:" + Islemler.VERSIYON);

			// UI’yi anında direkt güncelle
			altBilgiGuncelle();

			
			
			
			// 5) PFX Test veya kart takipçi -> EN SON (child thread)
			Runnable kartVeyaPfxBaslat = () -> {
				Islemler.Izinlerial();
				if (MotorAyarlari.isPfxTestAktif()) {
					try {
						Islemler.yazIslem("PFX TEST modu yükleniyor...", "mavi");

						IslemDurumu pfxKart = PfxYukleyici.yukle();

						// --- Sertifika bilgileri ---
						java.security.cert.X509Certificate cert = pfxKart.getSertifika();

						// Each certificate field has its own default and try, so a failing getter
						// blanks only that field with "-".
						String bas = "-";
						String bit = "-";
						String veren = "-";
						String seri = "-";
						String algo = "-";

						if (cert != null) {
							SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
							try {
								bas = df.format(cert.getNotBefore());
							} catch (Exception ignored) {
							}
							try {
								bit = df.format(cert.getNotAfter());
							} catch (Exception ignored) {
							}
							try {
								veren = cert.getIssuerX500Principal().getName();
							} catch (Exception ignored) {
							}
							try {
								// The serial is shown as uppercase hex, e.g. serial 255 becomes
								// "FF".
								seri = cert.getSerialNumber().toString(16).toUpperCase();
							} catch (Exception ignored) {
							}
							try {
								algo = cert.getPublicKey().getAlgorithm();
							} catch (Exception ignored) {
							}
						}

						// --- UI: Sertifika bilgilerini yaz ---
						
						SertifikaGoster(pfxKart.getKartTipi(), pfxKart.getAdSoyad(), pfxKart.getKimlikNo(), bas, bit,
								veren, seri, algo);

						// --- PFX TEST için PIN otomatik set (kart akışıyla uyumlu) ---
						Islemler.BELLEK_PIN = MotorAyarlari.getPfxTestPin();
						// PFX mode marks the PIN as server-kept, which enables the hover swap and
						// the cancel flow on the PIN button.
						Islemler.pin_sunucuya_kaydet = "1";

						// --- Global “seçili kart” state’i (PFX) ---
						String reader = "PFX:" + MotorAyarlari.getPfxTestDosyaYolu();
						String serial = "-";

						try {
							serial = pfxKart.getSertifika().getSerialNumber().toString(16).toUpperCase();
						} catch (Exception ignored) {
						}

						// The selected card and its object are set before the ready flag, and
						// automation starts only after all three are set.
						Islemler.setSeciliKart("PFX", serial, reader);
						Islemler.setSeciliKartNesnesi(pfxKart);
						Islemler.setKartHazir(true);

						Islemler.yazIslem("PFX yüklendi: " + pfxKart.getAdSoyad(), "yesil");
						Islemler.yazDurum("PFX TEST hazır", "yesil");
						
						// Kart varmış gibi otomasyonu başlat 
						OtomasyonMerkezi.onHazirHersey();

					} catch (Exception ex) {
						// On failure no selected-card state is set, and this path does not retry.
						Islemler.yazIslem("PFX yüklenemedi: " + ex.getMessage(), "kirmizi");
						ex.printStackTrace();
					}
				} else {
					Islemler.yazIslem("Akıllı kart bekleniyor...", "kirmizi");
					// The frame is passed to the card watcher as its owner.
					KartTakipci.Baslat(this);
				}
			};

			if (MotorAyarlari.isOnline()) {
				// waitUntilOnlineThenStart returns right after starting its thread, so in online
				// mode the text refresh below runs before the card or PFX step.
				OnlineGate.waitUntilOnlineThenStart(kartVeyaPfxBaslat);
			} else {
				kartVeyaPfxBaslat.run();
			}

			// 6) En son durum yaz
			Islemler.GuncelleYazilar(null);

		} catch (Exception e) {
			Islemler.yazIslem("BEKLENMEDİK HATA: " + e.getMessage(), "kirmizi");
		}
	}

	/**
	 * One-shot gate: the first call starts a daemon thread that loops on the version check until
	 * it succeeds; later calls return at once.
	 */
	public static class OnlineGate {
		private OnlineGate() {
		}

		private static volatile boolean started = false;

		public static void waitUntilOnlineThenStart(Runnable onOnlineStart) {
			if (started)
				return;
			// The flag is set before the thread starts, so later calls return even while the first
			// check is still running.
			started = true;

			Thread t = new Thread(() -> {
				while (true) {
					try {
						// "0" starts an update and checks again after 60 s; "1" runs the callback
						// and ends the thread; any other value, null included, retries after 5–10
						// s.
						String vSonuc = Islemler.versiyonKontrolRetry(3, 4500);
						if ("0".equals(vSonuc)) {
							ui(() -> {
								Islemler.yazIslem("Yeni versiyon mevcut!", "kirmizi");
								Islemler.yazKuyruk("Güncelleme yapılıyor", "kirmizi");
							});
							Islemler.GuncellemeBaslat();
							sleepQuiet(60_000);
						} else if ("1".equals(vSonuc)) {
							ui(() -> Islemler.yazIslem("Sunucu tamam.", "yesil"));
							onOnlineStart.run();
							return;
						} else {
							ui(() -> {
								Islemler.yazIslem("Sunucuya ulaşılamadı.", "kirmizi");
								Islemler.yazKuyruk("5-10 sn sonra tekrar denenecek.", "kirmizi");
							});
							// A random 0–5000 ms is added to the base delay, e.g. Math.random() =
							// 0.4 gives a 7000 ms wait.
							sleepQuiet(5000 + (long) (Math.random() * 5000));
						}
						// Sonsuz döngü devam eder, thread ölmez.

					} catch (Throwable ex) {
						// Throwable is caught so no error ends the loop; the next attempt follows
						// after 5 s.
						ui(() -> Islemler.yazIslem("Sunucu hata: " + safeMsg(ex), "kirmizi"));
						sleepQuiet(5000);
					}
				}
			}, "OnlineGate");

			// As a daemon, this thread does not keep the JVM alive when the rest of the
			// application ends.
			t.setDaemon(true);
			t.start();
		}

		private static void sleepQuiet(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException ie) {
				// The interrupt status is restored rather than dropped; the caller's loop still
				// continues.
				Thread.currentThread().interrupt();
			}
		}

		private static String safeMsg(Throwable t) {
			String m = t.getMessage();
			// A null or blank message falls back to the class name, e.g. a message-less
			// NullPointerException gives "NullPointerException".
			return (m == null || m.trim().isEmpty()) ? t.getClass().getSimpleName() : m;
		}

		private static void ui(Runnable r) {
			try {
				// Posts status text to the EDT; if posting throws, the update runs on the calling
				// thread instead.
				SwingUtilities.invokeLater(r);
			} catch (Throwable ignore) {
				r.run();
			}
		}
	}

	// =========================
	// Alt bilgi güncelle
	// =========================
	private void altBilgiGuncelle() {
		SwingUtilities.invokeLater(() -> {
			// KisaUnvan is read when the task runs on the EDT, so it picks up the title set just
			// before this call.
			lblAltBilgi.setText("<html><table width='100%'>" + "<tr><td align='center'>" + Islemler.KisaUnvan
					+ " 5070 Sayılı Elektronik İmza Kanununa uygun olarak<br>"
					+ "güvenli elektronik imza kurallarına uymaktadır." + "</td></tr>" + "</table></html>");
		});
	}

	// =========================
	// Saat
	// =========================
	private void baslatSaat() {

		// Swing Timer actions run on the EDT; the first tick comes after 1 s, so the clock label
		// is empty until then.
		tmsaat = new Timer(1000, e -> {
			lblSaat.setForeground(new Color(0, 153, 0));
			lblSaat.setText(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")));
			// Islemler.Localdate gets the same dd.MM.yyyy HH:mm:ss text, refreshed once per tick.
			Islemler.Localdate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));

		});

		tmsaat.start();
	}

	// =========================
	// Yardımcı: boş değilse / varsayılan
	// =========================
	private static String bosDegilse(String s, String def) {
		// Null or whitespace-only input gives the default; other input comes back trimmed, e.g. "
		// AB " gives "AB" and "   " gives def.
		if (s == null)
			return def;
		s = s.trim();
		if (s.isEmpty())
			return def;
		return s;
	}

	// =========================
	// Sertifika bilgilerini göster
	// =========================
	public static void SertifikaGoster(String tur, String sahip, String vknTckn, String baslangic, String bitis,
			String veren, String seriNo, String algoritma) {
		// Because the issuer is wrapped in HTML before the placeholder check, this row never falls
		// back to "-"; the 250 px width makes long issuer names wrap.
		String veren1 = "<html><div style='width:250px; text-align:left;'>" + veren + "</div></html>";

		// All label writes are queued on the EDT, so background threads such as the PFX path can
		// call this method directly.
		SwingUtilities.invokeLater(() -> {
			lblCertTur.setText(bosDegilse(tur, "Bekleniyor..."));
			lblCertSahip.setText(bosDegilse(sahip, "-"));
			lblCertVknTckn.setText(bosDegilse(vknTckn, "-"));
			lblCertGecerlilik.setText(bosDegilse(baslangic, "-") + " - " + bosDegilse(bitis, "-"));
			lblCertVeren.setText(bosDegilse(veren1, "-"));
			lblCertSeri.setText(bosDegilse(seriNo, "-"));
			lblCertAlgoritma.setText(bosDegilse(algoritma, "-"));
		});
	}

	public static void main(String[] args) {
		// The frame is built and shown inside one EDT task, which is what lets the constructor's
		// posted startup task run after setVisible.
		EventQueue.invokeLater(() -> {
			AnaEkranUI frame = new AnaEkranUI();
			frame.setVisible(true);
		});
	}
}
