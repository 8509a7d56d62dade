/*
 * Checks that a prescription XML comes out with an XML signature that verifies against the
 * selected card's public key. The PFX test drives OtomasyonMerkezi.onKartHazirRec under a
 * temporary user.dir: first with no input, then with Imzalanacak/erecete.xml, reading the result
 * from Imzali/imzalirecete.xml. The EC test calls ReceteImzalayici.imzalaVePaketle directly on a
 * SoftHSM card. Both tests end in gecerli.
 */
package telraro.com;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.KartDuzenegi;
import telraro.cfg.Akillikart.LisansKapisi;

class ReceteImzalayiciTest {

    static final String RECETE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ereceteBilgisi xmlns=\"urn:recete\"><hasta tckn=\"12345678901\">Çağla Öz</hasta>\n"
            + "  <ilac barkod=\"8699\" adet=\"2\"/></ereceteBilgisi>";

    @TempDir
    Path klasor;

    /**
     * Validates the first Signature element in the XML signature namespace. If there is none,
     * item(0) is null and DOMValidateContext throws, so a missing signature fails with an
     * exception rather than returning false.
     */
    static boolean gecerli(String xml, PublicKey anahtar) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getElementsByTagNameNS finds no element.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        DOMValidateContext ctx = new DOMValidateContext(anahtar,
                doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
    }

    @Test
    void pfxIleReceteDiskteImzalanir() throws Exception {
        SunucuTest.kur();
        LisansKapisi.gec(SunucuTest.PFX_TCKN, "", true, false);
        IslemDurumu kart = SunucuTest.pfxSec();

        String eskiDizin = System.getProperty("user.dir");
        Path cikti = klasor.resolve("Imzali").resolve("imzalirecete.xml");
        try {
            // The test relies on onKartHazirRec finding its folders under user.dir. This property
            // is JVM-wide, so the finally block must restore it for other tests.
            System.setProperty("user.dir", klasor.toString());
            OtomasyonMerkezi.onKartHazirRec();
            // This first call runs before Imzalanacak exists, so it must write nothing.
            assertFalse(Files.exists(cikti), "girdi yokken cikti yazilmaz");

            Files.createDirectories(klasor.resolve("Imzalanacak"));
            Files.write(klasor.resolve("Imzalanacak").resolve("erecete.xml"), RECETE.getBytes(StandardCharsets.UTF_8));
            OtomasyonMerkezi.onKartHazirRec();
        } finally {
            System.setProperty("user.dir", eskiDizin);
        }
        String imzali = new String(Files.readAllBytes(cikti), StandardCharsets.UTF_8);
        // The non-ASCII name must survive both the signing and the UTF-8 read.
        assertTrue(imzali.contains("Çağla Öz"));
        assertTrue(gecerli(imzali, kart.getSertifika().getPublicKey()));
    }

    @Test
    void ecKartIleEcdsaImzasiDogrulanir() throws Exception {
        KartDuzenegi.softHsmKur();
        LisansKapisi.gec(KartDuzenegi.EC_TCKN, "", true, false);
        IslemDurumu kart = ImzaMotoruTest.sec(KartDuzenegi.EC_TCKN);

        String imzali = ReceteImzalayici.imzalaVePaketle(kart, KartDuzenegi.EC_PIN, RECETE);
        // The signature method URI must name ECDSA with SHA-256, not RSA.
        assertTrue(imzali.contains("ecdsa-sha256"));
        assertTrue(gecerli(imzali, kart.getSertifika().getPublicKey()));
    }
}
