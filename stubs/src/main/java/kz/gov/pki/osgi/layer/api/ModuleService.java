/*
 * Stand-in for the host's module interface, which no registry serves: the host hands each module's
 * service a JSON request and takes its JSON answer.
 */
package kz.gov.pki.osgi.layer.api;

public interface ModuleService {

    String process(String jsonString, String jsonAddInfo);
}
