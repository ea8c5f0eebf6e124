/*
 * Stand-in for the platform's com.ibm.security.x509.AlgorithmId: only the members this library calls.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * An AlgorithmIdentifier: its OID and its DER parameters, if any.
 * The JDK's providers map each signature OID to its JCA name.
 */
public class AlgorithmId {
    private static final String OID_ALIAS = "Alg.Alias.Signature.OID.";
    private static final byte[] NULL_PARAMS = {0x05, 0x00};

    private final Oid oid;
    private final byte[] params;

    private AlgorithmId(Oid oid, byte[] params) {
        this.oid = oid;
        this.params = params;
    }

    public static AlgorithmId parse(DerValue val) throws IOException {
        DerValue[] parts = new DerInputStream(val.toByteArray()).getSequence(2);
        if (parts.length < 1 || parts.length > 2 || parts[0].getTag() != DerValue.tag_ObjectId) {
            throw new IOException("not an AlgorithmIdentifier");
        }
        try {
            return new AlgorithmId(new Oid(parts[0].toByteArray()),
                    parts.length == 2 ? parts[1].toByteArray() : null);
        } catch (GSSException e) {
            throw new IOException("malformed algorithm OID");
        }
    }

    /**
     * Returns the AlgorithmId of a signature algorithm's JCA name; RSA ones take NULL parameters.
     */
    public static AlgorithmId get(String name) throws NoSuchAlgorithmException {
        for (Provider p : Security.getProviders()) {
            for (String key : p.stringPropertyNames()) {
                if (key.startsWith(OID_ALIAS) && p.getProperty(key).equalsIgnoreCase(name)) {
                    try {
                        return new AlgorithmId(new Oid(key.substring(OID_ALIAS.length())),
                                name.toUpperCase().endsWith("WITHRSA") ? NULL_PARAMS : null);
                    } catch (GSSException e) {
                        throw new NoSuchAlgorithmException("malformed OID of " + name);
                    }
                }
            }
        }
        throw new NoSuchAlgorithmException("unknown signature algorithm: " + name);
    }

    /**
     * Returns the JCA name of the OID, or the OID itself when no provider names it.
     */
    public String getName() {
        for (Provider p : Security.getProviders()) {
            String name = p.getProperty(OID_ALIAS + oid);
            if (name != null) {
                return name;
            }
        }
        return oid.toString();
    }

    public byte[] encode() throws IOException {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        try {
            contents.write(oid.getDER());
        } catch (GSSException e) {
            throw new IOException(e.getMessage());
        }
        if (params != null) {
            contents.write(params);
        }
        return new DerValue(DerValue.tag_Sequence, contents.toByteArray()).toByteArray();
    }
}
