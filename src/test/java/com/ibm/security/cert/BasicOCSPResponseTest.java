/*
 * Tests BasicOCSPResponse against stored DER responses under src/test/resources. The tests cover
 * field parsing, lookup of single responses by CertID, building and re-encoding a response, and
 * verify() against different trust anchors, changed signatures, disabled algorithms and validity
 * times. Static helpers load the CA and responder certificates once and build SHA-1 CertIDs from
 * the CA the way a client would. Another helper turns a refusal by verify into its message so that
 * tests can match on the text.
 */
package com.ibm.security.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Responses made with openssl ocsp from a test CA (O=Example, CN=Test CA) for
 * serial 2 (good) and serial 3 (revoked); the responder certificate has serial 1.
 */
public class BasicOCSPResponseTest {
    /**
     * These load when the class initializes, so a missing or bad file fails class initialization
     * and with it every test here.
     */
    private static final X509Certificate CA = cert("ca.der");
    private static final X509Certificate RESPONDER = cert("responder.der");

    private static byte[] read(String name) {
        try {
            // The path is relative to the working directory, so the tests must run from the
            // project root.
            return Files.readAllBytes(Paths.get("src/test/resources", name));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static X509Certificate cert(String name) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(read(name)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Set<TrustAnchor> anchor(X509Certificate cert) {
        return Collections.singleton(new TrustAnchor(cert, null));
    }

    /**
     * Unlike anchor, this anchor holds only the subject and key, which exercises verify's other
     * TrustAnchor form.
     */
    private static Set<TrustAnchor> anchorByNameAndKey(X509Certificate cert) {
        return Collections.singleton(new TrustAnchor(cert.getSubjectX500Principal(), cert.getPublicKey(), null));
    }

    /** The CertID (SHA-1) of the certificate with this serial number issued by the test CA. */
    private static CertID certID(int serial) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        X509KeyForCertPath key = new X509KeyForCertPath();
        // issuerKeyHash covers only the subjectPublicKey bits, not the whole SubjectPublicKeyInfo
        // returned by getEncoded, so the key is decoded first to get those bits.
        key.decode(CA.getPublicKey().getEncoded());
        DerOutputStream out = new DerOutputStream();
        // Passing this fixed encoding through the DerValue parsing constructor rejects it if it is
        // malformed before it is written as the first field, hashAlgorithm.
        out.write(new DerValue(new byte[] {0x30, 9, 6, 5, 0x2B, 0x0E, 3, 2, 0x1A, 5, 0}).toByteArray());
        out.write(new DerValue(DerValue.tag_OctetString,
                sha1.digest(CA.getSubjectX500Principal().getEncoded())).toByteArray());
        out.write(new DerValue(DerValue.tag_OctetString, sha1.digest(key.getKey().toByteArray())).toByteArray());
        out.putInteger(serial);
        // The four fields are wrapped in a SEQUENCE and parsed by CertID itself, so CertID.equals
        // compares like with like against parsed responses.
        return new CertID(new DerValue(DerValue.tag_Sequence, out.toByteArray()));
    }

    /**
     * Gives the OCSPException message. If verify returns normally, fail throws, so the trailing
     * return null is never reached.
     */
    private static String refusal(BasicOCSPResponse response, Set<TrustAnchor> anchors) {
        try {
            response.verify(anchors);
        } catch (OCSPException e) {
            return e.getMessage();
        }
        fail("verify() accepted the response");
        return null;
    }

    @Test
    public void parsesResponse() throws Exception {
        BasicOCSPResponse response = new BasicOCSPResponse(read("delegated.der"));
        assertEquals("CN=Test OCSP Responder,O=Example", response.getResponderID().getName().getRFC2253Name());
        assertEquals(Date.from(java.time.Instant.parse("2026-12-12T15:16:09Z")), response.getProducedTime());
        SingleResponse[] srs = response.getSingleResponses();
        assertEquals(2, srs.length);
        // Element 1 of a SingleResponse is certStatus, and the signed tag is masked with 0xFF. A
        // good status gives context tag 0, primitive (0x80). A revoked status gives 0x80 | 0x20 |
        // 1 = 0xA1.
        assertEquals(0x80, new DerInputStream(srs[0].encode()).getSequence(4)[1].getTag() & 0xFF); // good
        assertEquals(0xA1, new DerInputStream(srs[1].encode()).getSequence(4)[1].getTag() & 0xFF); // revoked
        assertEquals(1, response.getCertChain().length);
        assertEquals(RESPONDER, response.getCertChain()[0]);
        try {
            // Only the first 300 bytes are kept, so parsing must hit a value cut short and throw
            // IOException.
            new BasicOCSPResponse(Arrays.copyOf(read("delegated.der"), 300));
            fail("a cut response parsed");
        } catch (IOException expected) {
        }
    }

    @Test
    public void parsesResponseExtensionsWithoutVersion() throws Exception {
        assertEquals(1, new BasicOCSPResponse(read("delegated.der")).getExtensions().length); // nonce
        assertNull(new BasicOCSPResponse(read("ca-chain.der")).getExtensions());
    }

    @Test
    public void findsSingleResponseByCertID() throws Exception {
        BasicOCSPResponse response = new BasicOCSPResponse(read("delegated.der"));
        // assertSame requires getSingleResponse to return the very object held in the array, found
        // by CertID equality. Serial 1 is the responder certificate, which the response does not
        // cover, so null is expected.
        assertSame(response.getSingleResponses()[0], response.getSingleResponse(certID(2)));
        assertSame(response.getSingleResponses()[1], response.getSingleResponse(certID(3)));
        assertNull(response.getSingleResponse(certID(1)));
    }

    @Test
    public void buildsAndEncodes() throws Exception {
        SingleResponse[] srs = new BasicOCSPResponse(read("ca-name.der")).getSingleResponses();
        // 256 bytes is the length of a signature from the 2048-bit RSA key generated below (2048 /
        // 8).
        byte[] signature = new byte[256];
        BasicOCSPResponse built = new BasicOCSPResponse(srs, "SHA256withRSA", signature, "CN=Test CA,O=Example");
        DerValue[] outer = new DerInputStream(built.encode()).getSequence(3);
        assertEquals(3, outer.length); // ResponseData, signatureAlgorithm, signature
        // The algorithm name given to the constructor must encode to exactly these bytes.
        assertArrayEquals(new byte[] {0x30, 13, 6, 9, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 13, 1, 1, 11, 5, 0},
                outer[1].toByteArray());
        // sign the ResponseData that encode() wrote into the array the response holds
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        // The signed data is the whole ResponseData encoding, including its tag and length.
        signer.update(outer[0].toByteArray());
        // The array is filled in place and keeps its 256-byte length.
        System.arraycopy(signer.sign(), 0, signature, 0, signature.length);
        // The anchor's name matches the byName responder given to the constructor, and its key is
        // the new public key.
        Set<TrustAnchor> anchors = Collections.singleton(new TrustAnchor("CN=Test CA,O=Example", keys.getPublic(), null));
        built.verify(anchors);

        BasicOCSPResponse parsed = new BasicOCSPResponse(built.encode());
        assertEquals("CN=Test CA,O=Example", parsed.getResponderID().getName().getRFC2253Name());
        // The times are compared in whole seconds because the encoded GeneralizedTime may drop
        // milliseconds. For example, a producedAt of x.750 s parses back as x.000 s.
        assertEquals(built.getProducedTime().getTime() / 1000, parsed.getProducedTime().getTime() / 1000);
        assertArrayEquals(srs[0].encode(), parsed.getSingleResponses()[0].encode());
        assertArrayEquals(srs[1].encode(), parsed.getSingleResponses()[1].encode());
        parsed.verify(anchors);
        // a parsed response with extensions and a chain encodes to one that parses back
        BasicOCSPResponse delegated = new BasicOCSPResponse(new BasicOCSPResponse(read("delegated.der")).encode());
        assertEquals(1, delegated.getExtensions().length);
        assertEquals(RESPONDER, delegated.getCertChain()[0]);
    }

    @Test
    public void verifiesDelegatedResponder() throws Exception {
        // The responder certificate is carried in the response's chain and is checked up to the CA
        // anchor.
        new BasicOCSPResponse(read("delegated.der")).verify(anchor(CA));
    }

    @Test
    public void verifiesCACertificateInChain() throws Exception {
        BasicOCSPResponse response = new BasicOCSPResponse(read("ca-chain.der"));
        response.verify(anchor(CA));
        // The same response must verify whether the anchor holds the CA certificate or only its
        // name and key.
        response.verify(anchorByNameAndKey(CA));
    }

    @Test
    public void verifiesWithoutChain() throws Exception {
        // Neither file carries a chain: ca-name.der names the CA and ca-key.der identifies it by
        // key hash, so the signing key must come from the anchor.
        new BasicOCSPResponse(read("ca-name.der")).verify(anchorByNameAndKey(CA));
        new BasicOCSPResponse(read("ca-key.der")).verify(anchor(CA));
        // an anchor named otherwise is passed over
        new BasicOCSPResponse(read("ca-name.der")).verify(
                new LinkedHashSet<TrustAnchor>(Arrays.asList(new TrustAnchor(RESPONDER, null), new TrustAnchor(CA, null))));
    }

    @Test
    public void refusesChangedSignature() throws Exception {
        byte[] der = read("ca-key.der");
        // Changing one bit keeps the DER well formed, so parsing succeeds and only the signature
        // check fails.
        der[der.length - 1] ^= 1; // the signature ends the response when it has no chain
        assertEquals("verify signature failed", refusal(new BasicOCSPResponse(der), anchor(CA)));
    }

    @Test
    public void refusesWithoutMatchingAnchor() throws Exception {
        assertTrue(refusal(new BasicOCSPResponse(read("ca-key.der")), anchor(RESPONDER)).startsWith("Missing certificate"));
        assertTrue(refusal(new BasicOCSPResponse(read("ca-chain.der")), anchor(RESPONDER)).startsWith("Missing certificate"));
        // Here the anchor has the CA's name but the responder's key. These assertions pin verify's
        // exact message texts, so rewording them breaks this test.
        assertEquals("missing certificate to verify signature", refusal(new BasicOCSPResponse(read("ca-chain.der")),
                Collections.singleton(new TrustAnchor(CA.getSubjectX500Principal(), RESPONDER.getPublicKey(), null))));
        // a responder certificate for OCSP signing that no anchor issued
        assertTrue(refusal(new BasicOCSPResponse(read("untrusted.der")), anchor(CA)).contains("trust anchors"));
    }

    @Test
    public void refusesDisabledAlgorithms() throws Exception {
        // This relies on the JDK's default disabledAlgorithms listing MD5, which AlgorithmChecker
        // matches as one part of MD5withRSA.
        assertTrue(refusal(new BasicOCSPResponse(read("md5.der")), anchor(CA)).contains("MD5withRSA"));
        String disabled = Security.getProperty("jdk.certpath.disabledAlgorithms");
        // The entry splits into the four words of AlgorithmChecker's keySize rule, so the CA's
        // 2048-bit RSA key (2048 < 4096) is refused with its size in the message.
        Security.setProperty("jdk.certpath.disabledAlgorithms", "RSA keySize < 4096");
        try {
            assertTrue(refusal(new BasicOCSPResponse(read("ca-name.der")), anchor(CA)).contains("2048"));
        } finally {
            Security.setProperty("jdk.certpath.disabledAlgorithms", disabled);
        }
    }

    @Test
    public void refusesResponseOutsideItsValidity() throws Exception {
        long thisUpdate = java.time.Instant.parse("2026-12-12T15:16:10Z").toEpochMilli();
        // Accepted one hour after thisUpdate.
        new BasicOCSPResponse(read("next-update.der"), new Date(thisUpdate + 3600000L));
        // The first time is one second before thisUpdate, which SingleResponse rejects. The second
        // is two days after it, past nextUpdate. Together with the accepted hour, this places
        // nextUpdate between one hour and two days after thisUpdate.
        for (Date at : new Date[] {new Date(thisUpdate - 1000L), new Date(thisUpdate + 2 * 86400000L)}) {
            try {
                new BasicOCSPResponse(read("next-update.der"), at);
                fail("response accepted at " + at);
            } catch (IOException expected) {
            }
        }
    }
}
