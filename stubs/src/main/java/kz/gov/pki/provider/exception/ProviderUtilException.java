/*
 * Stand-in for the host's provider utility exception, which no registry serves.
 */
package kz.gov.pki.provider.exception;

public class ProviderUtilException extends Exception {

    public ProviderUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
