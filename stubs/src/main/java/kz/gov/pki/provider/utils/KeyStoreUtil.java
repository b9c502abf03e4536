/*
 * Stand-in for the host's keystore utility, which no registry serves.
 */
package kz.gov.pki.provider.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.model.SigningEntity;

public class KeyStoreUtil {

    /** The private key under the alias, unlocked with the password, and its certificate. */
    public static SigningEntity getSigningEntity(KeyStore keyStore, String alias, char[] password)
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ProviderUtilException {
        return new SigningEntity((PrivateKey) keyStore.getKey(alias, password),
                (X509Certificate) keyStore.getCertificate(alias));
    }
}
