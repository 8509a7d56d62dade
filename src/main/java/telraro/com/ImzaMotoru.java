/*
 * Signs a ready-made hash with the card currently selected in Islemler and returns the signature
 * bytes. imzalaHash checks its inputs, takes the selected card and its certificate, and raises the
 * shared signing flag around the card call so the card watcher stays idle. It then rejects an
 * empty result. When the certificate key is elliptic-curve, the card's DER SEQUENCE of two
 * INTEGERs is repacked as fixed-width r followed by s, using a width guessed from the curve name.
 */
package telraro.com;

import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.ImzalaMotor.GuvenliImza;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

public class ImzaMotoru {

    public static byte[] imzalaHash(byte[] hash32, String pin) throws Exception {

        if (hash32 == null || hash32.length == 0) throw new Exception("Hash yok!");
        if (pin == null) throw new Exception("PIN yok!");

        IslemDurumu kart = hafizadakiSeciliKartiOlustur();
        PublicKey pk = kart.getSertifika().getPublicKey();
        // The key type comes from the certificate before signing and decides later whether the
        // DER-to-raw conversion runs.
        boolean isEC = (pk instanceof ECPublicKey);

        byte[] sigBytes = null;

        // This flag makes the card watcher skip its polling and rescans while the card is busy
        // signing. It is set only once a card is known and cleared in the finally block, so it is
        // reset even when signing throws.
        Islemler.setImzaSureciAktif(true);
        try {
            // Doğrudan hash ile imzala
            sigBytes =GuvenliImza.imzala(kart, pin,  hash32);
            Islemler.log("Imza-Ok:Hash:"+sigBytes.length+" Sign:"+hash32.length+" ",1);

        } catch (NullPointerException npe) {
            // Kart çekilmişse göndericiye daima fatal gibi davranalım

            Islemler.log("Kart verisine ulaşılamadı (NPE). Kart çekilmiş olabilir.",2);
            // Any NullPointerException from the signing call surfaces as an exception whose
            // message starts with FATAL_CARD_REMOVED; other exceptions pass through unchanged.
            throw new Exception("FATAL_CARD_REMOVED: NPE");
        } finally {
            Islemler.setImzaSureciAktif(false);
        }

        if (sigBytes == null || sigBytes.length == 0) {
            throw new Exception("Karttan boş imza döndü!");
        }

        // ECDSA ise DER -> raw  dönüşüm
        if (isEC) {
            int rawLen = guessEcRawLen(kart.getSertifika());
            sigBytes = ecdsaNormalizeToRaw(sigBytes, rawLen);
        }

        Islemler.setImzaSureciAktif(false);
        return sigBytes;
    }

    // Hafızadaki seçili kartı getir, yoksa hata ver
    private static IslemDurumu hafizadakiSeciliKartiOlustur() throws Exception {
        IslemDurumu kart = Islemler.getSeciliKartNesnesi();
        if (kart == null) throw new Exception("Hafızada kart yok! Lütfen kartı çıkarıp tekrar takın.");
        if (kart.getSertifika() == null) throw new Exception("Kart bulundu ama Sertifika okunamamış (NULL)!");
        return kart;
    }

    // ======================= yardımcılar =======================

    private static int guessEcRawLen(X509Certificate cert) {
        try {
            // Looks for curve names in the key's text form, so the result depends on how the
            // provider prints the key: P-256 gives 32 bytes per component (64-byte raw signature),
            // P-384 gives 48, P-521 gives 66, and anything unrecognised or failing falls back to
            // 48.
            String algo = cert.getPublicKey().toString();
            if (algo == null) return 48;
            if (algo.contains("secp256r1") || algo.contains("P-256")) return 32;
            if (algo.contains("secp384r1") || algo.contains("P-384")) return 48;
            if (algo.contains("secp521r1") || algo.contains("P-521")) return 66;
            return 48;
        } catch (Exception e) {
            return 48;
        }
    }

    /**
     * Input already exactly two components long is taken as raw and returned unchanged, e.g. a
     * 64-byte signature for P-256; anything else is parsed as DER and repacked.
     */
    private static byte[] ecdsaNormalizeToRaw(byte[] sig, int rawLen) throws Exception {
        if (sig.length == rawLen * 2) return sig; // zaten raw gibi
        BigInteger[] rs = derToRS(sig);
        return rsToRaw(rs[0], rs[1], rawLen);
    }

    /**
     * Expects tag 0x30, skips its length, then reads two 0x02 INTEGER elements; each is read as
     * unsigned, so the leading zero DER adds before a set high bit cannot make it negative.
     */
    private static BigInteger[] derToRS(byte[] der) throws Exception {
        // DER: SEQ( INT r, INT s )
        if (der == null || der.length < 8) throw new Exception("ECDSA DER çok kısa");
        int i = 0;
        if ((der[i++] & 0xFF) != 0x30) throw new Exception("ECDSA DER: SEQUENCE bekleniyordu");
        readLen(der, i); // toplam uzunluk (kullanılmıyor)
        i += lenBytes(der, i); // skip length

        if ((der[i++] & 0xFF) != 0x02) throw new Exception("ECDSA DER: INTEGER(r) bekleniyordu");
        int rLen = readLen(der, i); i += lenBytes(der, i);
        byte[] rBytes = new byte[rLen];
        System.arraycopy(der, i, rBytes, 0, rLen);
        i += rLen;

        if ((der[i++] & 0xFF) != 0x02) throw new Exception("ECDSA DER: INTEGER(s) bekleniyordu");
        int sLen = readLen(der, i); i += lenBytes(der, i);
        byte[] sBytes = new byte[sLen];
        System.arraycopy(der, i, sBytes, 0, sLen);

        return new BigInteger[]{ new BigInteger(1, rBytes), new BigInteger(1, sBytes) };
    }

    private static byte[] rsToRaw(BigInteger r, BigInteger s, int rawLen) {
        byte[] rb = toFixed(r, rawLen);
        byte[] sb = toFixed(s, rawLen);
        byte[] out = new byte[rawLen * 2];
        System.arraycopy(rb, 0, out, 0, rawLen);
        System.arraycopy(sb, 0, out, rawLen, rawLen);
        return out;
    }

    /**
     * toByteArray adds a leading 0x00 when the top bit is set, e.g. 33 bytes for a 32-byte value,
     * and that byte is dropped; a shorter value is right-aligned after leading zeros; a longer one
     * keeps only its last len bytes.
     */
    private static byte[] toFixed(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        if (b.length == len) return b;
        if (b.length == len + 1 && b[0] == 0) {
            byte[] x = new byte[len];
            System.arraycopy(b, 1, x, 0, len);
            return x;
        }
        if (b.length < len) {
            byte[] x = new byte[len];
            System.arraycopy(b, 0, x, len - b.length, b.length);
            return x;
        }
        byte[] x = new byte[len];
        System.arraycopy(b, b.length - len, x, 0, len);
        return x;
    }

    /**
     * Short form: a first byte below 0x80 is the length itself. Long form: the low seven bits
     * count the big-endian bytes that follow, so 0x81 0x88 gives 136 and 0x82 0x01 0x00 gives 256.
     */
    private static int readLen(byte[] der, int i) {
        int b = der[i] & 0xFF;
        if (b < 0x80) return b;
        int n = b & 0x7F;
        int len = 0;
        for (int k = 1; k <= n; k++) {
            len = (len << 8) | (der[i + k] & 0xFF);
        }
        return len;
    }

    /**
     * Size of the length field itself, used to step past it: 1 for short form, 2 after 0x81, 3
     * after 0x82.
     */
    private static int lenBytes(byte[] der, int i) {
        int b = der[i] & 0xFF;
        if (b < 0x80) return 1;
        return 1 + (b & 0x7F);
    }

}
