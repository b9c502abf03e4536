/*
 * Stand-in for the host's certificate utility, which no registry serves.
 */
package kz.gov.pki.provider.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class X509Util {

    /** The certificate as PEM text. */
    public static String getPem(X509Certificate certificate) throws IOException {
        StringWriter pem = new StringWriter();
        try (PemWriter writer = new PemWriter(pem)) {
            writer.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
        } catch (CertificateEncodingException e) {
            throw new IOException(e);
        }
        return pem.toString();
    }
}
