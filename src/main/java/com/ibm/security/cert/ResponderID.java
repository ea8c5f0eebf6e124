package com.ibm.security.cert;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;

/**
 * This class represents the ResponderID of an OCSP basic response.
 *
 * <pre>
 * ResponderID ::= CHOICE {
 *      byName   [1] Name,
 *      byKey    [2] KeyHash }
 * KeyHash ::= OCTET STRING -- SHA-1 hash of responder's public key
 * </pre>
 */
public class ResponderID {
    /**
     * 0x80 | 0x20 | 1 gives 0xA1, and TAG_BY_KEY gives 0xA2: context-specific, constructed tags.
     */
    private static final byte TAG_BY_NAME = DerValue.createTag((byte) 0x80, true, (byte) 0x01);
    private static final byte TAG_BY_KEY = DerValue.createTag((byte) 0x80, true, (byte) 0x02);

    private X500Name name = null;
    private byte[] keyHash = null;

    /**
     * Constructs a ResponderID from its DER value, either choice.
     */
    public ResponderID(DerValue der) throws IOException {
        if (der.getTag() != TAG_BY_NAME && der.getTag() != TAG_BY_KEY) {
            throw new IOException("not a ResponderID, tag 0x" + Integer.toHexString(der.getTag() & 0xFF));
        }
        // The explicit tag's content is itself one whole DER value: the Name, or the OCTET STRING
        // of the key hash.
        DerValue inner = new DerValue(der.getDataBytes());
        if (der.getTag() == TAG_BY_NAME) {
            name = new X500Name(inner);
        } else if (inner.getTag() == DerValue.tag_OctetString) {
            // Kept with its tag and length, so a SHA-1 hash is 22 bytes here, and encode() can
            // wrap it unchanged in TAG_BY_KEY.
            keyHash = inner.toByteArray();
        } else {
            throw new IOException("KeyHash of ResponderID is not an OCTET STRING");
        }
    }

    /**
     * Constructs a ResponderID byName.
     *
     * @param name the responder's X.500 name
     */
    public ResponderID(String name) throws IOException {
        // A ResponderID made this way is always byName, and keyHash stays null.
        this.name = new X500Name(name);
    }

    /**
     * Returns the responder's name, null for a byKey ResponderID.
     */
    public X500Name getName() {
        return name;
    }

    /**
     * Returns the KeyHash with its DER tag and length, null for a byName ResponderID.
     */
    public byte[] getKeyHash() {
        return keyHash;
    }

    /**
     * DER encode the ResponderID.
     */
    public byte[] encode() {
        // The constructors set exactly one of name and keyHash, and byName wins.
        if (name != null) {
            return new DerValue(TAG_BY_NAME, name.getEncoded()).toByteArray();
        }
        return new DerValue(TAG_BY_KEY, keyHash).toByteArray();
    }
}
