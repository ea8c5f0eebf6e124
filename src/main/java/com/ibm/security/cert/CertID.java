package com.ibm.security.cert;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * This class represents the CertID of a SingleResponse.
 *
 * <pre>
 * CertID ::= SEQUENCE {
 *      hashAlgorithm       AlgorithmIdentifier,
 *      issuerNameHash      OCTET STRING, -- Hash of issuer's DN
 *      issuerKeyHash       OCTET STRING, -- Hash of issuer's public key
 *      serialNumber        CertificateSerialNumber }
 * </pre>
 */
public class CertID {
    private final String hashAlgorithm;
    private final byte[] issuerNameHash;
    private final byte[] issuerKeyHash;
    private final BigInteger serialNumber;

    /**
     * Constructs a CertID from its DER value.
     */
    public CertID(DerValue der) throws IOException {
        // Elements are checked by count and tag only; the hash algorithm is checked by
        // AlgorithmId.parse.
        DerValue[] ders = new DerInputStream(der.toByteArray()).getSequence(4);
        if (ders.length != 4 || ders[1].getTag() != DerValue.tag_OctetString
                || ders[2].getTag() != DerValue.tag_OctetString
                || ders[3].getTag() != DerValue.tag_Integer) {
            throw new IOException("not a CertID");
        }
        // Only the algorithm name is kept, so equals() compares names, not encoded
        // AlgorithmIdentifiers.
        hashAlgorithm = AlgorithmId.parse(ders[0]).getName();
        issuerNameHash = ders[1].getDataBytes();
        issuerKeyHash = ders[2].getDataBytes();
        // The content is two's complement, so a leading 0x00 keeps a serial with its high bit set
        // positive.
        serialNumber = new BigInteger(ders[3].getDataBytes());
    }

    /**
     * Two CertIDs match only if all four fields are equal, byte for byte for the hashes.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof CertID)) {
            return false;
        }
        CertID other = (CertID) obj;
        return hashAlgorithm.equals(other.hashAlgorithm)
                && Arrays.equals(issuerNameHash, other.issuerNameHash)
                && Arrays.equals(issuerKeyHash, other.issuerKeyHash)
                && serialNumber.equals(other.serialNumber);
    }

    public int hashCode() {
        // Uses only fields that equals() compares, so equal CertIDs always hash alike.
        return Arrays.hashCode(issuerKeyHash) * 31 + serialNumber.hashCode();
    }
}
