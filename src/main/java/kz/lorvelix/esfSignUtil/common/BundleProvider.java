package kz.lorvelix.esfSignUtil.common;

import java.security.Provider;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Crypto providers that the host registers as java.security.Provider services for this bundle.
 */
public enum BundleProvider {
    KALKANCRYPT;

    /**
     * Looks the provider service up through this bundle's own context; throws when the host offers
     * none, so the bundle does not start.
     */
    public void discoverProviderService() {
        BundleContext context = FrameworkUtil.getBundle(BundleProvider.class).getBundleContext();
        if (context.getServiceReference(Provider.class) == null) {
            throw new IllegalStateException("No " + Provider.class.getName() + " service for " + name()
                    + " is registered by the host");
        }
    }
}
