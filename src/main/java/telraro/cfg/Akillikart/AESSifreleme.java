/*
 * Reverses a layered text encoding and returns the payload inside it. Each layer maps '&', '-' and
 * '_' back to '=', '+' and '/', reads a leading shift count, Base64-decodes, moves that many
 * leading characters to the end, Base64-decodes again and splits on '|'. The first field must
 * equal a fixed marker, field 1 is dropped, and the remaining fields are rejoined with '[PIPE]'
 * turned back into '|'. cozyten unwraps one layer with a one-digit count, while coz unwraps two
 * layers, the inner one with a two-digit count and its own marker.
 */
package telraro.cfg.Akillikart;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AESSifreleme {

	public static String cozyten(String gelen) throws Exception {
		gelen = gelen.replace("&", "=").replace("-", "+").replace("_", "/");

		// 1. İlk karakteri al: Taşınacak karakter sayısı
		int tasinacak = Integer.parseInt(gelen.substring(0, 1));
		String base64part = gelen.substring(1);

		// 2. Base64 çöz
		byte[] cozulmusBytes = Base64.getDecoder().decode(base64part);
		String cozulmus = new String(cozulmusBytes, StandardCharsets.UTF_8);

		// 3. Ters taşıma: Başını sonuna ekle
		String hazirlanan = cozulmus.substring(0, tasinacak);
		String part1 = cozulmus.substring(tasinacak);
		String orijinal = part1 + hazirlanan;

		// 4. Base64 decode (salt|random|veri)
		byte[] saltedDecodedBytes = Base64.getDecoder().decode(orijinal);
		String saltedDecoded = new String(saltedDecodedBytes, StandardCharsets.UTF_8);

		// Without a limit, split drops trailing empty fields, so a payload ending in '|' loses
		// that empty tail here; coz keeps it by passing -1.
		String[] parts = saltedDecoded.split("\\|");
		String SABIT_SALT = "ixx"+"-"+"şpğiş"+"çöa"+"hpe";
		if (parts.length >= 3 && parts[0].equals(SABIT_SALT)) {

			StringBuilder veriBuilder = new StringBuilder();
			for (int i = 2; i < parts.length; i++) {
				veriBuilder.append(parts[i]);
				if (i < parts.length - 1)
					veriBuilder.append("|");
			}
			String veri = veriBuilder.toString();
			return veri.replace("[PIPE]", "|");
		}
		throw new Exception("Güvenlik ihlali: Salt doğrulaması başarısız!");
	}

	public static String coz(String gelen) throws Exception {
		gelen = gelen.replace("&", "=").replace("-", "+").replace("_", "/");

		int tasinacak = Integer.parseInt(gelen.substring(0, 1));
		String base64part = gelen.substring(1);

		String cozulmus = new String(Base64.getDecoder().decode(base64part), StandardCharsets.UTF_8);
		String hazirlanan = cozulmus.substring(0, tasinacak);
		String part1 = cozulmus.substring(tasinacak);
		String orijinal = part1 + hazirlanan;

		String saltedDecoded = new String(Base64.getDecoder().decode(orijinal), StandardCharsets.UTF_8);

		String[] parts = saltedDecoded.split("\\|", -1);

		String SABIT_SALT1 = "serdfrt";
		if (parts.length >= 3 && parts[0].equals("KahpeDunya")) {

			String veri = joinFromIndex(parts, 2, "|");
			veri = veri.replace("[PIPE]", "|");
			// İkinci katman: iki haneli taşıma sayısıyla aynı çözme adımları

			String gelen1 = veri.replace("&", "=").replace("-", "+").replace("_", "/");
			// The inner count takes two characters, so "07..." moves 7 characters and a count
			// below ten must be zero-padded.
			int tasinacak1 = Integer.parseInt(gelen1.substring(0, 2));
			String base64part1 = gelen1.substring(2);
			String cozulmus1 = new String(Base64.getDecoder().decode(base64part1), StandardCharsets.UTF_8);
			String hazirlanan1 = cozulmus1.substring(0, tasinacak1);
			String part12 = cozulmus1.substring(tasinacak1);
			String orijinal1 = part12 + hazirlanan1;
			String saltedDecoded1 = new String(Base64.getDecoder().decode(orijinal1), StandardCharsets.UTF_8);
			String[] parts1 = saltedDecoded1.split("\\|", -1);
			String SABIT_SALT = "idrerrft";
			if (parts1.length >= 3 && parts1[0].equals("imzalakahpe")) {

				String veri1 = joinFromIndex(parts1, 2, "|");
				veri1 = veri1.replace("[PIPE]", "|");
				return veri1;
			}
			throw new Exception("Salt doğrulaması başarısız veya format hatalı.");
		}

		throw new Exception("Salt doğrulaması başarısız veya format hatalı.");
	}

	/**
	 * Returns "" when the array is null or has no element at startIndex. For example,
	 * ["m","r","a","b"] from index 2 gives "a|b".
	 */
	private static String joinFromIndex(String[] arr, int startIndex, String delimiter) {
		if (arr == null || arr.length <= startIndex)
			return "";

		StringBuilder sb = new StringBuilder();
		for (int i = startIndex; i < arr.length; i++) {
			if (i > startIndex)
				sb.append(delimiter);
			sb.append(arr[i]);
		}
		return sb.toString();
	}
}
