/*
 * Stand-in for the platform's com.ibm.security.util.ObjectIdentifier: only the members this library calls.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class ObjectIdentifier {
    private final Oid oid;

    /**
     * Makes an object identifier from its dotted form, such as 1.3.6.1.5.5.7.3.9.
     */
    public ObjectIdentifier(String dotted) throws IOException {
        try {
            oid = new Oid(dotted);
        } catch (GSSException e) {
            throw new IOException("malformed object identifier: " + dotted);
        }
    }
}
