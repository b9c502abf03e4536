/*
 * Stand-in for the host's KalkanCrypt provider, which no registry serves: a provider named KALKAN
 * that offers BouncyCastle's services under its own name.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {

    public KalkanProvider() {
        super("KALKAN", "1.0", "Stand-in for KalkanCrypt, backed by BouncyCastle");
        putAll(new BouncyCastleProvider());
    }
}
