package com.ibm.security.cert;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Date;

/**
 * This class represents a SingleResponse of an OCSP basic response.
 *
 * <pre>
 * SingleResponse ::= SEQUENCE {
 *      certID                       CertID,
 *      certStatus                   CertStatus,
 *      thisUpdate                   GeneralizedTime,
 *      nextUpdate         [0]       EXPLICIT GeneralizedTime OPTIONAL,
 *      singleExtensions   [1]       EXPLICIT Extensions OPTIONAL }
 * CertStatus ::= CHOICE {
 *      good        [0]     IMPLICIT NULL,
 *      revoked     [1]     IMPLICIT RevokedInfo,
 *      unknown     [2]     IMPLICIT UnknownInfo }
 * </pre>
 */
public class SingleResponse {
    private static final byte TAG_NEXT_UPDATE = DerValue.createTag((byte) 0x80, true, (byte) 0x00);
    private static final byte TAG_EXTENSIONS = DerValue.createTag((byte) 0x80, true, (byte) 0x01);

    private final byte[] encoding;
    private final CertID certID;

    /**
     * Constructs a SingleResponse from its DER value.
     *
     * @param der         DerValue of the SingleResponse
     * @param currentTime the time it is judged at, null for now
     * @throws IOException if it is malformed, or not valid at currentTime
     */
    public SingleResponse(DerValue der, Date currentTime) throws IOException {
        // At least certID, certStatus and thisUpdate are required; the optional fields follow.
        DerValue[] ders = new DerInputStream(der.toByteArray()).getSequence(5);
        if (ders.length < 3) {
            throw new IOException("SingleResponse is too short");
        }
        certID = new CertID(ders[0]);
        // certStatus must be context-specific with tag number 0 to 2, so 0x80 (good) and 0xA1
        // (revoked) pass. The constructed bit is not checked.
        if ((ders[1].getTag() & 0xC0) != 0x80 || (ders[1].getTag() & 0x1F) > 2) {
            throw new IOException("unknown certStatus, tag 0x" + Integer.toHexString(ders[1].getTag() & 0xFF));
        }
        // The same instant is used for both checks, so a null currentTime means the clock read
        // once, at parse time.
        Date now = (currentTime == null) ? new Date() : currentTime;
        Date thisUpdate = ders[2].getGeneralizedTime();
        // A thisUpdate equal to now is accepted; only a later one is refused.
        if (thisUpdate.after(now)) {
            throw new IOException("thisUpdate " + thisUpdate + " is after " + now);
        }
        for (int i = 3; i < ders.length; i++) {
            if (ders[i].getTag() == TAG_NEXT_UPDATE) {
                // nextUpdate is EXPLICIT, so its content is a whole GeneralizedTime. A nextUpdate
                // equal to now is still accepted.
                Date nextUpdate = new DerValue(ders[i].getDataBytes()).getGeneralizedTime();
                if (nextUpdate.before(now)) {
                    throw new IOException("nextUpdate " + nextUpdate + " is before " + now);
                }
            } else if (ders[i].getTag() != TAG_EXTENSIONS) {
                throw new IOException("unknown SingleResponse field, tag 0x" + Integer.toHexString(ders[i].getTag() & 0xFF));
            }
        }
        // Kept as received, so encode() returns the original bytes rather than a re-encoding.
        encoding = der.toByteArray();
    }

    public CertID getCertID() {
        return certID;
    }

    /**
     * DER encode the SingleResponse.
     */
    public byte[] encode() {
        // A copy, so callers cannot change the kept encoding.
        return encoding.clone();
    }
}
