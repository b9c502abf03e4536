/*
 * Stand-in for the host's signing entity, which no registry serves: a private key and its
 * certificate.
 */
package kz.gov.pki.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SigningEntity {

    private final PrivateKey key;
    private final X509Certificate certificate;

    public SigningEntity(PrivateKey key, X509Certificate certificate) {
        this.key = key;
        this.certificate = certificate;
    }

    public PrivateKey getKey() {
        return key;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
