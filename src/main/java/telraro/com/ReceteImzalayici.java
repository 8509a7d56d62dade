/*
 * Parses the XML, appends an enveloped XML-DSig Signature to its root element, lets the library
 * fill in the reference digest, then hashes the canonical SignedInfo with SHA-256 and has
 * ImzaMotoru.imzalaHash sign that hash with the PIN. The value goes straight into SignatureValue
 * and the whole document is serialized back to a string. aktifKart's certificate only picks the
 * algorithm and fills KeyInfo; the key comes from whatever card imzalaHash signs with, so both
 * must be the same card.
 */
package telraro.com;

import telraro.cfg.Akillikart.IslemDurumu;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;

/**
 * Reçete XML'ine zarf içi (enveloped) XML-DSig imzası ekler. İmza değeri programın kendi imza
 * yolundan (ImzaMotoru.imzalaHash) gelir, böylece kart da PFX de aynı şekilde imzalar.
 */
public class ReceteImzalayici {

    public static String imzalaVePaketle(IslemDurumu aktifKart, String pin, String hamXml) throws Exception {
        Init.init();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookup of SignatureValue
        // further down.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(hamXml.getBytes(StandardCharsets.UTF_8)));

        // ImzaMotoru EC için ham r||s döner; XML-DSig ECDSA da bu biçimi ister
        boolean isEC = aktifKart.getSertifika().getPublicKey() instanceof ECPublicKey;
        String imzaAlgo = isEC ? XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256 : XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256;

        XMLSignature imza = new XMLSignature(doc, "", imzaAlgo, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        // Sitting inside the root makes the signature enveloped; the enveloped-signature transform
        // below takes it out again when the reference digest is computed.
        doc.getDocumentElement().appendChild(imza.getElement());

        Transforms donusumler = new Transforms(doc);
        donusumler.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        donusumler.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
        // The empty URI references the whole document, digested with SHA-256.
        imza.addDocument("", donusumler, "http://www.w3.org/2001/04/xmlenc#sha256");
        imza.addKeyInfo(aktifKart.getSertifika());

        // Özetler yazıldıktan sonra SignedInfo kanonikleştirilir, özeti kartla imzalanır
        imza.getSignedInfo().generateDigestValues();
        byte[] signedInfo = imza.getSignedInfo().getCanonicalizedOctetStream();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(signedInfo);
        byte[] imzaDegeri = ImzaMotoru.imzalaHash(hash, pin);

        // The value is set by hand instead of through XMLSignature.sign, so the library never
        // needs a private key object.
        imza.getElement().getElementsByTagNameNS(Constants.SignatureSpecNS, "SignatureValue").item(0)
                .setTextContent(Base64.getEncoder().encodeToString(imzaDegeri));

        StringWriter yazici = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(yazici));
        return yazici.toString();
    }
}
