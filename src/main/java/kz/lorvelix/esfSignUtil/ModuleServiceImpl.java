/*
 * Answers JSON requests passed in through ModuleService, picking an action from the "method"
 * field: "signEsfList", "signXml", or an error reply for anything else. Both signing actions
 * register the Kalkan provider, open a PKCS12 key store from a file path and password, and take
 * the key and certificate stored under its last alias. "signEsfList" signs each string in a list
 * and returns base64 signatures with the certificate. "signXml" parses the given XML and returns
 * an enveloped XML signature built by XMLUtil. Most checked failures are rethrown as
 * RuntimeException instead of being returned as a JSON error.
 */
package kz.lorvelix.esfSignUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.xmldsig.KncaXS;
import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.provider.utils.XMLUtil;
import kz.gov.pki.provider.utils.model.SigningEntity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Has no fields, so each call builds its own provider instance, key store and signer, and calls
 * share nothing through this object.
 */
public class ModuleServiceImpl implements ModuleService {

    /**
     * The action comes from jsonString alone. An absent "method" key gives an empty string through
     * optString, which reaches the default branch.
     */
    public String process(String jsonString, String jsonAddInfo) {

        // This stringer is used only by the default branch. The keystore error path builds its
        // own.
        JSONStringer js = new JSONStringer();
        // Malformed JSON throws the unchecked JSONException here, so the caller gets an exception
        // rather than a JSON error.
        JSONObject jsonObj = new JSONObject(jsonString);
        String jsonMethod = jsonObj.optString("method");
        switch (jsonMethod) {
            case "signEsfList":
                // Security.addProvider returns -1 and changes nothing when a provider with the
                // same name is already installed, so repeated calls keep the first registered
                // instance.
                Provider provider = new KalkanProvider();
                Security.addProvider(provider);
                KncaXS.loadXMLSecurity();

                // Unlike optString, these getters throw JSONException when a key is missing or
                // holds the wrong type.
                JSONObject jsonArg = jsonObj.getJSONObject("args");
                String pkcsPath = jsonArg.getString("pkcsPath");
                String pkcsPassword = jsonArg.getString("pkcsPassword");
                JSONArray esfList = jsonArg.getJSONArray("esfList");

                KeyStore keyStore = null;
                try {
                    // This is the only failure in this branch that is answered with a JSON object,
                    // with errorCode "keystore_error". Later failures throw.
                    keyStore = KeyStore.getInstance("PKCS12", provider.getName());
                } catch (KeyStoreException | NoSuchProviderException e) {
                    e.printStackTrace();
                    return new JSONStringer()
                            .object()
                            .key("success")
                            .value(false)
                            .key("errorCode")
                            .value("keystore_error")
                            .key("message")
                            .value(e.getMessage())
                            .endObject()
                            .toString();
                }

                // Try-with-resources closes the file once loading ends. A wrong password or a
                // damaged file comes out of load as one of the wrapped exceptions.
                try (FileInputStream fis = new FileInputStream(pkcsPath)) {
                    keyStore.load(fis, pkcsPassword.toCharArray());
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
                    throw new RuntimeException(e);
                }
                Enumeration<String> aliases = null;
                String alias = null;

                try {
                    aliases = keyStore.aliases();
                } catch (KeyStoreException e) {
                    throw new RuntimeException(e);
                }
                // Goes through every alias and keeps the last one, so a store with a single entry
                // uses that entry. On an empty store, alias stays null.
                while (aliases.hasMoreElements()) {
                    alias = aliases.nextElement();
                }
                SigningEntity signingEntity = null;
                try {
                    // The store password also unlocks the private key entry.
                    signingEntity = KeyStoreUtil.getSigningEntity(keyStore, alias, pkcsPassword.toCharArray());
                } catch (UnrecoverableKeyException e) {
                    throw new RuntimeException(e);
                } catch (KeyStoreException e) {
                    throw new RuntimeException(e);
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                } catch (ProviderUtilException e) {
                    throw new RuntimeException(e);
                }
                X509Certificate cert = null;
                try {
                    // Uses the same alias as the signing entity, so the returned certificate
                    // matches the key that signs.
                    cert = (X509Certificate) keyStore.getCertificate(alias);
                } catch (KeyStoreException e) {
                    throw new RuntimeException(e);
                }
                String base64Cert = null;
                try {
                    // The DER bytes are base64 encoded with no PEM header lines. This goes to
                    // "x509", while the PEM text below is repeated in every item.
                    base64Cert = Base64.getEncoder().encodeToString(cert.getEncoded());
                } catch (CertificateEncodingException e) {
                    throw new RuntimeException(e);
                }
                String pem = null;
                try {
                    pem = X509Util.getPem(cert);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                // Holds one item per input string, in esfList order. An empty esfList gives an
                // empty array.
                JSONArray signedEsfArray = new JSONArray();

                for (int i = 0; i < esfList.length(); i++) {
                    String rawXml = esfList.getString(i);

                    Signature signature = null;
                    try {
                        // The algorithm name comes from the certificate's own signature algorithm
                        // and is looked up in the provider named "KALKAN".
                        signature = Signature.getInstance(cert.getSigAlgName(), "KALKAN");
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(e);
                    } catch (NoSuchProviderException e) {
                        throw new RuntimeException(e);
                    }
                    try {
                        // A new Signature is created and initialised for each element, so each
                        // string is signed on its own with no state carried over.
                        signature.initSign(signingEntity.getKey());
                    } catch (InvalidKeyException e) {
                        throw new RuntimeException(e);
                    }
                    byte[] signatureBytes = null;
                    try {
                        // The exact UTF-8 bytes of the string are signed with no XML
                        // canonicalisation. For example, "<a/>" and "<a />" give different
                        // signatures.
                        signature.update(rawXml.getBytes(StandardCharsets.UTF_8));
                    } catch (SignatureException e) {
                        throw new RuntimeException(e);
                    }
                    try {
                        signatureBytes = signature.sign();
                    } catch (SignatureException e) {
                        throw new RuntimeException(e);
                    }
                    // The raw signature bytes are base64 encoded and stored under "signature".
                    String result = Base64.getEncoder().encodeToString(signatureBytes);

                    JSONObject item = new JSONObject();
                    item.put("signature", result);
                    item.put("pem", pem);
                    signedEsfArray.put(item);
                }

                // The reply has the shape {"signedEsf":[{"signature":…,"pem":…}],"x509":…} and
                // carries no "success" key.
                JSONObject result = new JSONObject();
                result.put("signedEsf", signedEsfArray);
                result.put("x509", base64Cert);

                return result.toString();
            case "signXml":
                Provider providerSignXml = new KalkanProvider();
                Security.addProvider(providerSignXml);
                KncaXS.loadXMLSecurity();
                JSONObject jsonArgXml = jsonObj.getJSONObject("args");
                String pkcsPathXml = jsonArgXml.getString("pkcsPath");
                String pkcsPasswordXml = jsonArgXml.getString("pkcsPassword");
                String dataXml = jsonArgXml.getString("data"); // исходный XML как строка

                KeyStore keyStoreXml = null;
                String aliasXml = null;
                // The same key store setup as above, with this branch's own variable names.
                // aliasXml is declared outside the try so the later steps can use it.
                try {
                    keyStoreXml = KeyStore.getInstance("PKCS12", providerSignXml.getName());

                    try (FileInputStream fis = new FileInputStream(pkcsPathXml)) {
                        keyStoreXml.load(fis, pkcsPasswordXml.toCharArray());
                    } catch (FileNotFoundException e) {
                        throw new RuntimeException(e);
                    } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
                        throw new RuntimeException(e);
                    }
                    Enumeration<String> aliasesXml = null;

                    try {
                        aliasesXml = keyStoreXml.aliases();
                    } catch (KeyStoreException e) {
                        throw new RuntimeException(e);
                    }
                    // The last enumerated alias is chosen, as in signEsfList.
                    while (aliasesXml.hasMoreElements()) {
                        aliasXml = aliasesXml.nextElement();
                    }
                } catch (KeyStoreException | NoSuchProviderException e) {
                    e.printStackTrace();
                }
                SigningEntity signingEntityXml = null;
                try {
                    // The signing entity comes from the first store and the alias selected there.
                    signingEntityXml = KeyStoreUtil.getSigningEntity(keyStoreXml, aliasXml, pkcsPasswordXml.toCharArray());
                } catch (UnrecoverableKeyException e) {
                    throw new RuntimeException(e);
                } catch (KeyStoreException e) {
                    throw new RuntimeException(e);
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                } catch (ProviderUtilException e) {
                    throw new RuntimeException(e);
                }
                X509Certificate certXml = null;
                try {
                    certXml = (X509Certificate) keyStoreXml.getCertificate(aliasXml);
                } catch (KeyStoreException e) {
                    throw new RuntimeException(e);
                }

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Namespace awareness keeps prefixed elements bound to their namespace URIs while
                // parsing.
                dbf.setNamespaceAware(true);

                DocumentBuilder documentBuilder = null;
                try {
                    // reject DOCTYPE declarations to prevent external entity resolution
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    documentBuilder = dbf.newDocumentBuilder();
                } catch (ParserConfigurationException e) {
                    throw new RuntimeException(e);
                }

                Document doc = null;
                try {
                    // Parsing requires the input to be well-formed XML, so malformed data aborts
                    // here before any signing. The parsed tree is used only for the check further
                    // down.
                    doc = documentBuilder.parse(new ByteArrayInputStream(dataXml.getBytes("UTF-8")));
                } catch (SAXException e) {
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                KeyStore store = null;
                try {
                    store = KeyStore.getInstance("PKCS12", providerSignXml.getName());
                } catch (KeyStoreException e) {
                    throw new RuntimeException(e);
                } catch (NoSuchProviderException e) {
                    throw new RuntimeException(e);
                }

                InputStream inputStream = null;
                try {
                    // doPrivileged opens the file with this code's own permissions when a security
                    // manager is active.
                    inputStream = AccessController.doPrivileged(new PrivilegedExceptionAction<FileInputStream>() {
                        @Override
                        public FileInputStream run() throws Exception {
                            return new FileInputStream(pkcsPathXml);
                        }
                    });
                } catch (PrivilegedActionException e) {
                    throw new RuntimeException(e);
                }

                // Try-with-resources closes the stream that doPrivileged returned after load.
                try (InputStream in = inputStream) {
                    store.load(in, pkcsPasswordXml.toCharArray());

                } catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                } catch (CertificateException e) {
                    throw new RuntimeException(e);
                }
                Enumeration<String> als = null;
                try {
                    als = store.aliases();
                } catch (KeyStoreException e) {
                    throw new RuntimeException(e);
                }
                // Walks this store's aliases and again leaves the last one in aliasXml.
                while (als.hasMoreElements()) {
                    aliasXml = als.nextElement();
                }

                String resultXml = null;
                // Signs only when the parsed document has a first child node. Otherwise resultXml
                // stays null.
                if (doc.getFirstChild() != null) {
                    try {
                        // The original text, not the parsed document, is passed to XMLUtil,
                        // together with the signing entity, two empty strings and the registered
                        // provider.
                        resultXml = XMLUtil.createXmlSignature(signingEntityXml, dataXml, "", "", providerSignXml);
                    } catch (ProviderUtilException e) {
                        throw new RuntimeException(e);
                    }

                }
                JSONObject response = new JSONObject();
                // In org.json, putting a null value removes the key, so when nothing was signed
                // the reply holds only "status".
                response.put("signedXml", resultXml);
                // The status is always 200 once this point is reached. Failures before it throw
                // instead.
                response.put("status", 200);

                return response.toString();

            // Any other method value, including an empty one, gets success false with errorCode
            // "method_not_defined".
            default:
                return js.object().
                        key("success").value(false).
                        key("errorCode").value("method_not_defined").
                        endObject().toString();
        }
    }
}
