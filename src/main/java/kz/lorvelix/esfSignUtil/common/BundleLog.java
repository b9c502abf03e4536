package kz.lorvelix.esfSignUtil.common;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * The bundle's log: the host's OSGi LogService once discovered, System.err until then.
 */
public enum BundleLog {
    LOG;

    private LogService logService;

    /** Looks up the LogService that the host offers; without one, errors go on to System.err. */
    public void discoverLogService() {
        BundleContext context = FrameworkUtil.getBundle(BundleLog.class).getBundleContext();
        ServiceReference<LogService> reference = context.getServiceReference(LogService.class);
        if (reference != null) {
            logService = context.getService(reference);
        }
    }

    public void error(String message, Throwable exception) {
        if (logService == null) {
            System.err.println(message);
            exception.printStackTrace();
        } else {
            logService.getLogger(BundleLog.class).error(message, exception);
        }
    }
}
