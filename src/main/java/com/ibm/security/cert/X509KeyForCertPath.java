/*
 * Decodes a DER SubjectPublicKeyInfo and keeps only the bits of its subjectPublicKey. The
 * algorithm identifier is parsed just to check it and is then dropped. decode must run before
 * getKey, which otherwise returns null.
 */
package com.ibm.security.cert;

import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.InvalidKeyException;

/**
 * An X.509 SubjectPublicKeyInfo, read for its subjectPublicKey bits.
 *
 * <pre>
 * SubjectPublicKeyInfo ::= SEQUENCE {
 *      algorithm            AlgorithmIdentifier,
 *      subjectPublicKey     BIT STRING }
 * </pre>
 */
class X509KeyForCertPath {
    private BitArray key = null;

    /**
     * A sequence without exactly two elements, or any DER parse error, becomes
     * InvalidKeyException, so callers handle one exception type. key is assigned last, so a failed
     * call leaves the previous value in place.
     */
    void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue[] ders = new DerInputStream(encoded).getSequence(2);
            if (ders.length != 2) {
                throw new InvalidKeyException("not a SubjectPublicKeyInfo");
            }
            AlgorithmId.parse(ders[0]);
            key = new BitArray(ders[1].getBitString());
        } catch (IOException e) {
            throw new InvalidKeyException("not a SubjectPublicKeyInfo: " + e.getMessage());
        }
    }

    BitArray getKey() {
        return key;
    }
}
