/*
 * Stand-in for the platform's com.ibm.security.x509.Extension: only the members this library calls.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * One Extension: SEQUENCE { extnID, critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }.
 */
public class Extension {
    private final byte[] encoding;

    public Extension(DerValue der) throws IOException {
        DerValue[] parts = new DerInputStream(der.toByteArray()).getSequence(3);
        if (parts.length < 2 || parts.length > 3 || parts[0].getTag() != DerValue.tag_ObjectId
                || parts[parts.length - 1].getTag() != DerValue.tag_OctetString) {
            throw new IOException("not an Extension");
        }
        encoding = der.toByteArray();
    }

    public void encode(DerOutputStream out) {
        // Echoes input bytes; real class re-encodes, omitting critical FALSE.
        out.write(encoding, 0, encoding.length);
    }
}
