/*
 * Stand-in for the host's XML security loader, which no registry serves: it initialises Apache
 * Santuario.
 */
package kz.gov.pki.kalkan.xmldsig;

import org.apache.xml.security.Init;

public class KncaXS {

    public static void loadXMLSecurity() {
        Init.init();
    }
}
