package kz.lorvelix.esfSignUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import host.Host;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Runs the built bundle jar in Felix as the host stand-in does, with test.p12 made by keytool. */
class ModuleServiceIT {

    private static final String BUNDLE = System.getProperty("bundle.jar");
    private static final String KEYSTORE = "src/test/resources/test.p12";
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    private static Framework framework;
    private static ModuleService module;

    @BeforeAll
    static void start() throws Exception {
        framework = Host.launch(new KalkanProvider());
        module = Host.startModule(framework, BUNDLE);
    }

    @AfterAll
    static void stop() throws Exception {
        framework.stop();
        framework.waitForStop(0);
    }

    private static String request(String method, String password, String key, Object value) {
        return new JSONObject().put("method", method).put("args", new JSONObject()
                .put("pkcsPath", KEYSTORE).put("pkcsPassword", password).put(key, value))
                .toString();
    }

    private static X509Certificate certificate(byte[] encoded) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    @Test
    void unknownMethodIsNotDefined() {
        JSONObject answer = new JSONObject(module.process("{\"method\":\"noSuchMethod\"}", null));
        assertFalse(answer.getBoolean("success"));
        assertEquals("method_not_defined", answer.getString("errorCode"));
    }

    @Test
    void startFailsWithoutProviderService() throws Exception {
        Framework bare = Host.launch(null);
        try {
            BundleException e = assertThrows(BundleException.class, () -> Host.startModule(bare, BUNDLE));
            assertEquals("Can not start bundle SampleBundle!", e.getCause().getMessage());
        } finally {
            bare.stop();
        }
    }

    @Test
    void signEsfListSignsEachEntry() throws Exception {
        List<String> esfList = List.of("<esf>1</esf>", "<esf>2</esf>");
        JSONObject answer = new JSONObject(module.process(request("signEsfList", "secret123", "esfList", esfList), null));
        X509Certificate cert = certificate(Base64.getDecoder().decode(answer.getString("x509")));
        JSONArray signedEsf = answer.getJSONArray("signedEsf");
        assertEquals(esfList.size(), signedEsf.length());
        for (int i = 0; i < esfList.size(); i++) {
            JSONObject item = signedEsf.getJSONObject(i);
            Signature verifier = Signature.getInstance(cert.getSigAlgName());
            verifier.initVerify(cert);
            verifier.update(esfList.get(i).getBytes(StandardCharsets.UTF_8));
            assertTrue(verifier.verify(Base64.getDecoder().decode(item.getString("signature"))));
            assertEquals(cert, certificate(item.getString("pem").getBytes(StandardCharsets.US_ASCII)));
        }
    }

    @Test
    void signEsfListFailsOnWrongPassword() {
        assertThrows(RuntimeException.class,
                () -> module.process(request("signEsfList", "wrong", "esfList", List.of("<esf>1</esf>")), null));
    }

    private static boolean validates(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Node signature = doc.getElementsByTagNameNS(DSIG, "Signature").item(0);
        assertEquals(doc.getDocumentElement(), signature.getParentNode());
        String x509 = doc.getElementsByTagNameNS(DSIG, "X509Certificate").item(0).getTextContent();
        KeySelector key = KeySelector.singletonKeySelector(
                certificate(Base64.getMimeDecoder().decode(x509)).getPublicKey());
        DOMValidateContext context = new DOMValidateContext(key, signature);
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    /** Counts this JVM's open file descriptors on test.p12, from Linux's /proc. */
    private static long openKeystoreFiles() throws Exception {
        Path keystore = Path.of(KEYSTORE).toRealPath();
        long open = 0;
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    open += keystore.equals(Files.readSymbolicLink(fd)) ? 1 : 0;
                } catch (IOException e) {
                    // the descriptor was closed while listing
                }
            }
        }
        return open;
    }

    @Test
    void signXmlSignsEnveloped() throws Exception {
        String data = "<doc><item>1</item><item>2</item></doc>";
        long open = openKeystoreFiles();
        JSONObject answer = new JSONObject(module.process(request("signXml", "secret123", "data", data), null));
        assertEquals(open, openKeystoreFiles());
        assertEquals(200, answer.getInt("status"));
        String signedXml = answer.getString("signedXml");
        assertTrue(validates(signedXml));
        assertFalse(validates(signedXml.replace("<item>2</item>", "<item>3</item>")));
    }

    @Test
    void signXmlRefusesMalformedXmlAndDoctype() {
        for (String data : List.of("<doc><item>1</doc>", "<!DOCTYPE doc><doc/>")) {
            assertThrows(RuntimeException.class, () -> module.process(request("signXml", "secret123", "data", data), null));
        }
    }
}
