/*
 * Starts the bundle by running discovery on BundleProvider.KALKANCRYPT and BundleLog.LOG, then
 * registers a ModuleServiceImpl under the ModuleService name with the property
 * module=kz.lorvelix.esfSignUtil. Consumers can filter on that property. Any failure is logged and
 * rethrown as a generic Exception, which fails bundle startup.
 */
package kz.lorvelix.esfSignUtil;

import java.util.Hashtable;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.lorvelix.esfSignUtil.common.BundleLog;
import kz.lorvelix.esfSignUtil.common.BundleProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class SampleBundleActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception{
        try {
            // Discovery runs before registration, so if it fails, no service is published.
            BundleProvider.KALKANCRYPT.discoverProviderService();
            BundleLog.LOG.discoverLogService();

            Hashtable<String, String> props = new Hashtable<>();
            props.put("module", "kz.lorvelix.esfSignUtil");
            context.registerService(ModuleService.class.getName(), new ModuleServiceImpl(), props);
        } catch (Exception e){
            BundleLog.LOG.error(e.getMessage(), e);
            throw new Exception("Can not start bundle SampleBundle!");
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {

    }


}
