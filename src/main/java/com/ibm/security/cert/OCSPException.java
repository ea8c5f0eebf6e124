package com.ibm.security.cert;

/**
 * Thrown when an OCSP response cannot be verified.
 */
public class OCSPException extends Exception {
    /**
     * Exception is Serializable, so the version id is fixed.
     */
    private static final long serialVersionUID = 1L;

    public OCSPException(String message) {
        super(message);
    }
}
