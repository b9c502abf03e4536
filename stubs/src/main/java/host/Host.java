/*
 * Stand-in for the host application, which no registry serves: an embedded Apache Felix framework
 * that offers the crypto provider and a LogService, starts the module bundle named on the command
 * line and hands its ModuleService the JSON requests of standard input, one a line, printing each
 * answer on a line of its own.
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.log.Activator;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class Host {

    /** The host's packages, exported by the system bundle from this classpath. */
    private static final String HOST_PACKAGES = "kz.gov.pki.osgi.layer.api,kz.gov.pki.kalkan.jce.provider,"
            + "kz.gov.pki.kalkan.xmldsig,kz.gov.pki.provider.exception,kz.gov.pki.provider.utils,"
            + "kz.gov.pki.provider.utils.model";

    public static void main(String[] args) throws Exception {
        Framework framework = launch(new KalkanProvider());
        ModuleService module = startModule(framework, args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                System.out.println(module.process(line, null));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        framework.stop();
        framework.waitForStop(0);
    }

    /** Starts Felix with the org.json and Log Service bundles, and the provider as a service unless null. */
    public static Framework launch(Provider provider) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("host").toString());
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        for (Class<?> bundleClass : List.of(JSONObject.class, Activator.class)) {
            context.installBundle(bundleClass.getProtectionDomain().getCodeSource().getLocation().toString()).start();
        }
        if (provider != null) {
            context.registerService(Provider.class, provider, null);
        }
        return framework;
    }

    /** Installs and starts the bundle jar, and finds the ModuleService that it registers. */
    public static ModuleService startModule(Framework framework, String bundleJar) throws Exception {
        BundleContext context = framework.getBundleContext();
        context.installBundle(new File(bundleJar).toURI().toString()).start();
        ServiceReference<?> reference = context.getServiceReferences(ModuleService.class.getName(),
                "(module=kz.lorvelix.esfSignUtil)")[0];
        return (ModuleService) context.getService(reference);
    }
}
