/*
 * Stand-in for the platform's com.ibm.security.x509.X500Name: only the members this library calls.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 name, read and written by X500Principal.
 */
public class X500Name {
    private final X500Principal principal;

    public X500Name(String name) throws IOException {
        try {
            principal = new X500Principal(name);
        } catch (IllegalArgumentException e) {
            throw new IOException("malformed name: " + name);
        }
    }

    public X500Name(DerValue der) throws IOException {
        try {
            principal = new X500Principal(der.toByteArray());
        } catch (IllegalArgumentException e) {
            throw new IOException("malformed name");
        }
    }

    public byte[] getEncoded() {
        return principal.getEncoded();
    }

    public String getRFC2253Name() {
        return principal.getName(X500Principal.RFC2253);
    }
}
