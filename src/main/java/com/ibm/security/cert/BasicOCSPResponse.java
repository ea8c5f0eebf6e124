/*
 * Parses, re-encodes and checks the signature of an OCSP basic response. The byte constructor
 * splits the DER input into responder ID, produced time, single responses, optional extensions and
 * optional certificates, and keeps the raw ResponseData bytes as the signed data; encode rebuilds
 * the same structure from the fields and refreshes those bytes. verify picks a signing key in one
 * of three ways: a responder certificate with the OCSP signing key usage that validates against
 * the trust anchors, a chain certificate matching the anchor returned by getResponderTA, or that
 * anchor's key alone when no certificates were sent. Every route checks the algorithm with
 * AlgorithmChecker, then verifies sig over responseData, so an object built from fields needs
 * encode called before verify.
 */
package com.ibm.security.cert;

import com.ibm.misc.Debug;
import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.Extension;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class represents a OCSP basic response.
 * ASN.1 syntax of BasicOCSPResponse is illustrated below:
 *
 * <pre>
 * BasicOCSPResponse ::= SEQUENCE {
 *		tbsResponseData      ResponseData,
 *		signatureAlgorithm   AlgorithmIdentifier,
 *		signature            BIT STRING,
 *		certs           [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }
 * ResponseData ::= SEQUENCE {
 * 		version      [0] EXPLICIT Version DEFAULT v1,
 *		responderID      ResponderID,
 *      producedAt       GeneralizedTime,
 *      responses        SEQUENCE OF SingleResponse,
 *      singleExtensions [1] EXPLICIT Extensions OPTIONAL }
 * </pre>
 */
class BasicOCSPResponse {
    /**
     * All trace output below is guarded by a null check on this field, so it runs only when
     * Debug.getInstance returns an instance.
     */
    private static final Debug debug = Debug.getInstance("certpath");

    /**
     * Null unless the parsed response carried the optional [0] certificate list; verify chooses
     * its route on this being null.
     */
    private X509Certificate[] certs = null;
    /**
     * Responder name taken from responderid; getResponderTA treats null here as a responder
     * identified by key hash.
     */
    private X500Name id = null;
    private ResponderID responderid = null;
    private byte[] keyHash = null;

    /**
     * Logical entries of BasicOCSPResponse.
     */
    private int version = 1;
    /**
     * Used both as a JCA Signature name and as input to AlgorithmId.get, so it must be accepted by
     * both; the parsing constructor replaces the default with the parsed algorithm's name.
     */
    private String algID = "SHA-1";	//default algo use for signature
    private byte[] sig = null;
    private java.util.Date producedAt = null;
    /**
     * One entry per SingleResponse, in encoded order; getSingleResponse returns the first whose
     * CertID matches.
     */
    private SingleResponse[] responces = null;
    private Extension[] ext = null;

    //used for signature verification checking
    private byte[] responseData = null;

    /**
     * The null time is handed unchanged to every SingleResponse built by the parsing constructor.
     */
    public BasicOCSPResponse(byte[] encodedData) throws IOException {
        // use currentTime by default
        this(encodedData, null);
    }

    /**
     * Constructs an OCSP BasicOCSPResponse.
     *
     * @param encodedData encode data of BasicOCSPResponse
     */
    BasicOCSPResponse(byte[] encodedData, java.util.Date currentTime)
            throws IOException {
        // Outer elements: 0 is ResponseData, 1 the AlgorithmIdentifier, 2 the signature BIT
        // STRING, 3 the optional certificates.
        DerInputStream dis = new DerInputStream(encodedData);
        DerValue[] ders = dis.getSequence(4);
        if (debug != null) {
            System.out.println("length of sequence: " + ders.length);
        }
        DerValue[] ders1 = (new DerInputStream(ders[0].toByteArray())).getSequence(4);
        // An explicit [0] wrapper is context class, constructed, number 0; only its presence is
        // tested and its value is never read, so version keeps its default.
        if (ders1[0].getTag() == DerValue.createTag((byte) 0x80, true, (byte) 0x00)) {
            ders1 = Arrays.copyOfRange(ders1, 1, ders1.length); // skip the explicit version
        }
        // The exact received encoding, tag and length included, is kept because the signature
        // covers those bytes; a re-encoding could differ and fail verification.
        responseData = ders[0].toByteArray();

        // The algorithm is stored by name only, so any parameters in the AlgorithmIdentifier are
        // not kept.
        algID = AlgorithmId.parse(ders[1]).getName();

        sig = ders[2].getBitString();

        // Four outer elements means the [0] certs field is present; getData strips the explicit
        // wrapper so the inner SEQUENCE OF Certificate can be read.
        if (ders.length == 4) {
            DerInputStream temp = ders[3].getData();
            DerValue[] values = temp.getSequence(1);
            certs = new X509Certificate[values.length];
            for (int j = 0; j < values.length; j++) {
                try {
                    certs[j] = new X509CertImpl(values[j]);
                } catch (CertificateException e) {
                    // A single bad certificate fails the whole parse, and only the cause's message
                    // is carried into the IOException.
                    throw new IOException(e.getMessage());
                }
            }
        }

        // With the version skipped, ders1 is fixed as 0 responderID, 1 producedAt, 2 responses, 3
        // optional extensions.
        responderid = new ResponderID(ders1[0]);
        id = responderid.getName();
        producedAt = ders1[1].getGeneralizedTime();

        // The responses element is re-read from its own encoding to reach the SEQUENCE OF
        // SingleResponse; an empty sequence gives a zero-length array.
        DerValue[] ders2 = (new DerInputStream(ders1[2].toByteArray())).getSequence(4);
        SingleResponse[] sr = new SingleResponse[ders2.length];
        for (int i = 0; i < ders2.length; i++) {
            sr[i] = new SingleResponse(ders2[i], currentTime);
        }
        responces = sr;

        // Example: ResponseData with version, responderID, producedAt, responses and [1]
        // extensions has five elements, four after the skip, so this block runs; without
        // extensions it has three and ext stays null.
        if (ders1.length == 4) {
            // The low five bits give the tag number; only [1] is handled and any other tag is
            // ignored, leaving ext null.
            int tag = ders1[3].getTag() & 0x1F;
            switch (tag) {
                case 1:
                    //singleExtensions
                    DerInputStream temp = ders1[3].getData();
                    DerValue[] values = temp.getSequence(2);
                    ext = new Extension[values.length];

                    for (int j = 0; j < values.length; j++) {
                        ext[j] = new Extension(values[j]);
                    }
                    break;
            }
        }
    }

    /**
     * Constructs an OCSP BasicOCSPResponse.
     *
     * @param sr        a list of Single Responses
     * @param signAlgId signature algorithm ID
     * @param signature signature to be signed
     * @param name      name of the responder
     */

    public BasicOCSPResponse(SingleResponse[] sr, String signAlgId,
                             byte[] signature, String name) {


        // This constructor sets no certificates and no extensions, and responseData stays null
        // until encode runs.
        algID = signAlgId;
        sig = signature;
        version = 1;
        responces = sr;

        //use the current system time as the producedAt time
        producedAt = new java.util.Date();

        try {
            // A name the ResponderID cannot parse is rethrown as the unchecked
            // IllegalArgumentException, so this constructor declares no checked exception.
            responderid = new ResponderID(name);
            id = responderid.getName();
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Constructs an OCSP BasicOCSPResponse.
     *
     * @param der DerValue stands for the given BasicOCSPResponse
     */
    public BasicOCSPResponse(DerValue der) throws IOException {
        // The DerValue is serialized back to bytes so the byte-array constructor does all parsing,
        // with a null time.
        this(der.toByteArray(), null);
    }

    /**
     * Constructs an OCSP BasicOCSPResponse.
     *
     * @param der         DerValue stands for the given BasicOCSPResponse
     * @param currentTime date passed to each SingleResponse
     */
    BasicOCSPResponse(DerValue der, java.util.Date currentTime)
            throws IOException {
        this(der.toByteArray(), currentTime);
    }


    /**
     * DER encode the BasicOCSP responce.
     *
     * @return DER encoded data
     */
    public byte[] encode() throws IOException {
        // alist first collects the ResponseData elements in DER order, then is cleared and reused
        // for the outer BasicOCSPResponse elements.
        ArrayList<DerValue> alist = new ArrayList<DerValue>();
        DerOutputStream respData = new DerOutputStream();

        //Structure to be signed
        //version
        respData.putInteger(version);
        // The version integer goes inside an explicit [0] wrapper, matching the field the parsing
        // constructor skips.
        DerValue der0 = new DerValue(DerValue.createTag((byte) 0x80, true, (byte) 0x00), respData.toByteArray());
        alist.add(der0);

        //ResponderID
        alist.add(new DerValue(responderid.encode()));

        //producedAt
        respData = new DerOutputStream();
        respData.putGeneralizedTime(producedAt);
        // The encoded GeneralizedTime is parsed back into a DerValue so it can join the list of
        // elements.
        alist.add(new DerValue(respData.toByteArray()));

        // Each SingleResponse encodes itself; the bytes are parsed into DerValues so putSequence
        // can wrap them.
        DerValue[] ders = new DerValue[responces.length];
        for (int i = 0; i < responces.length; i++) {
            ders[i] = new DerValue(responces[i].encode());
        }


        respData = new DerOutputStream();
        respData.putSequence(ders);
        der0 = new DerValue(respData.toByteArray());
        alist.add(der0);

        DerOutputStream out2 = new DerOutputStream();
        // Extensions are written only when at least one exists, so no empty [1] element is
        // produced.
        if (ext != null && ext.length != 0) {
            for (int i = 0; i < ext.length; i++)
                ext[i].encode(out2);
            // The extension encodings are concatenated, wrapped in a SEQUENCE, then in an explicit
            // [1] tag.
            der0 = new DerValue(DerValue.createTag((byte) 0x80, true, (byte) 0x01),
                    new DerValue(DerValue.tag_Sequence, out2.toByteArray()).toByteArray());
            alist.add(der0);
        }

        DerValue[] values = new DerValue[alist.size()];
        alist.toArray(values);
        respData = new DerOutputStream();
        respData.putSequence(values);
        // The freshly encoded ResponseData becomes the signed data that verify hashes, replacing
        // any bytes kept from parsing.
        responseData = respData.toByteArray();
        alist.clear();

        der0 = new DerValue(respData.toByteArray());
        alist.add(der0);

        //AlgorithmID
        DerValue dval = null;
        try {
            // An algorithm name AlgorithmId cannot map makes encode fail with IOException.
            dval = new DerValue(AlgorithmId.get(algID).encode());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage());
        }
        alist.add(dval);

        //signature
        respData = new DerOutputStream();
        // sig is written unchanged as a BIT STRING; nothing here signs the ResponseData.
        respData.putBitString(sig);
        alist.add(new DerValue(respData.toByteArray()));

        //Certificate
        if (certs != null) {
            out2 = new DerOutputStream();
            for (int i = 0; i < certs.length; i++) {
                // The cast assumes each certificate is an X509CertImpl, as the parsing constructor
                // creates; any other X509Certificate implementation throws ClassCastException
                // here.
                X509CertImpl c = (X509CertImpl) certs[i];
                try {
                    c.encode(out2);
                } catch (CertificateEncodingException e) {
                    throw new IOException(e.getMessage());
                }
            }
            // Certificates are concatenated, wrapped in a SEQUENCE, then in an explicit [0] tag.
            der0 = new DerValue(DerValue.createTag((byte) 0x80, true, (byte) 0x00),
                    new DerValue(DerValue.tag_Sequence, out2.toByteArray()).toByteArray());
            alist.add(der0);
        }

        values = new DerValue[alist.size()];
        alist.toArray(values);
        respData = new DerOutputStream();
        respData.putSequence(values);

        return respData.toByteArray();
    }

    /**
     * Returns a list of X.509 certificates which used to sign this Basic OCSP Response.
     *
     * @return X509Certificate[] a list X.509 certificates
     */

    public X509Certificate[] getCertChain() {
        // The field itself is returned, so a caller changing the array changes what verify and
        // encode use; null when the response had no certificates.
        return certs;
    }

    /**
     * Returns the ResponderID of this Basic OCSP Responce.
     *
     * @return ResponderID
     */
    public ResponderID getResponderID() {
        return responderid;
    }

    /**
     * Returns the producedAt time of this Basic OCSP Responce.
     *
     * @return java.util.Date
     */
    public java.util.Date getProducedTime() {
        return producedAt;
    }

    /**
     * Returns a list of Single respons.
     *
     * @return SingleResponse[]
     */
    public SingleResponse[] getSingleResponses() {
        // Returns the field itself, in the order the responses were parsed or given.
        return responces;
    }

    /**
     * Return the SingleResponse with given CertID
     *
     * @return SingleResponse found, return null if none found.
     */


    public SingleResponse getSingleResponse(CertID id) {
        // Linear scan that returns the first matching response, or null when none matches; a null
        // id throws NullPointerException once there is at least one response.
        for (int i = 0; i < responces.length; i++) {
            if (id.equals(responces[i].getCertID())) {
                return responces[i];
            }
        }
        return null;
    }

    /**
     * Returns Extensions associated with this Basic OCSP Responce
     *
     * @return Extensions of Basic OCSP Responce.
     */
    public Extension[] getExtensions() {
        return ext;
    }


    /**
     * Verify the signature of the basic response
     *
     * @param trustAnchors the Set of TrustAnchors
     * @throws OCSPException if the signature cannot be verified
     */

    public void verify(Set trustAnchors) throws OCSPException {

        // Any failure along the way is reported as OCSPException; a normal return means the
        // signature verified.
        String classname = this.getClass().getName();
        // Check whether the responder's certificates is specified as a trust anchor
        ObjectIdentifier ocspSigning = null;
        try {
            ocspSigning = new ObjectIdentifier("1.3.6.1.5.5.7.3.9");
            //id-kp id-ad-ocsp OBJECT IDENTIFIER ::= { id-kp 9 }
            //OCSPSigning ::= KeyPurposeId { id-kp-OCSPSigning }
        } catch (IOException e) {
            throw new OCSPException(e.getMessage());
        }

        // With certificates present, a chain certificate with the OCSP signing key usage is tried
        // first, then a match against the responder's trust anchor.
        if (certs != null) { // check the not null chain completely.
            if (debug != null) {
                System.out.println("[" + classname + "]: cert chain length: " + certs.length);
                for (int i = 0; i < certs.length; i++) {
                    System.out.println("[" + classname + "]" + certs[i]);
                }
            }
            boolean hasCert = false;
            try {
                for (int i = 0; i < certs.length; i++) {
                    // Check the extensions
                    X509CertImpl c = (X509CertImpl) certs[i];
                    // A null list means the certificate has no extended key usage extension, so it
                    // is passed over.
                    List ls = c.getExtendedKeyUsage();
                    if (ls != null) {
                        Iterator iter = ls.iterator();
                        if (iter != null) {
                            while (iter.hasNext()) {
                                String eku = (String) iter.next();
                                // break leaves only the inner loop; the hasCert test just below
                                // then handles this same certificate.
                                if (eku.equals("1.3.6.1.5.5.7.3.9")) {
                                    hasCert = true;
                                    if (debug != null)
                                        System.out.println("[" + classname + "]: found responder cert");
                                    break;
                                }
                            }
                            if (hasCert) {
                                try {
                                    // the responder certificate must be issued by a trust anchor and valid now
                                    PKIXParameters params = new PKIXParameters(trustAnchors);
                                    // With revocation checking off, the responder certificate's
                                    // own revocation status is not checked here.
                                    params.setRevocationEnabled(false);
                                    CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509")
                                            .generateCertPath(Arrays.asList(certs[i])), params);
                                    AlgorithmId myAlgorithmId = AlgorithmId.get(algID);
                                    //Check if the [signing] algorithm is [still] allowed to be used and is still good
                                    AlgorithmChecker.check(certs[i].getPublicKey(), myAlgorithmId);
                                } catch (CertPathValidatorException e) {
                                    throw new OCSPException(e.getMessage());
                                } catch (InvalidAlgorithmParameterException e) {
                                    throw new OCSPException(e.getMessage());
                                } catch (CertificateException e) {
                                    throw new OCSPException(e.getMessage());
                                }

                                // The key of the certificate that passed path validation is the
                                // one used to verify the signature over responseData.
                                PublicKey key = certs[i].getPublicKey();
                                Signature sign = Signature.getInstance(algID);
                                sign.initVerify(key);
                                sign.update(responseData);
                                boolean isGood = sign.verify(sig);
                                if (!isGood) {
                                    if (debug != null) {
                                        System.out.println("[" + classname + "]: verify signature failed");
                                    }
                                    throw new OCSPException("verify signature failed");
                                }
                                if (debug != null) System.out.println("[" + classname + "]: signature verify");
                                // The first certificate with the key usage decides the outcome: a
                                // failure above throws instead of trying later certificates.
                                return;     //we found the responder certificate, the signature verifies, the algorithm is still allowed, we are DONE.
                            }
                        }
                    }
                }

                // Reached only when no chain certificate carried the OCSP signing key usage.
                if (!hasCert) {
                    // we did not find it!
                    TrustAnchor ta = getResponderTA(trustAnchors);
                    if (ta == null) {
                        if (debug != null) {
                            System.out.println("[" + classname + "]: Missing certificate. Not able to verify signature on BasicOCSPResponse.");
                        }
                        throw new OCSPException("Missing certificate. Not able to verify signature on BasicOCSPResponse.");
                    }
                    // Since the X509Certificate of the TrustAnchor is optional, there are two paths.
                    X509Certificate cert = ta.getTrustedCert();
                    if (cert != null) {
                        for (int i = 0; i < certs.length; i++) {
                            // A chain certificate equal to the anchor's own certificate means the
                            // anchor itself signed, so no path validation is needed.
                            if (certs[i].equals(cert)) {
                                if (debug != null) System.out.println("found the signer cert match the trusted cert");
                                verifySignature(cert.getPublicKey());
                                if (debug != null) System.out.println("[" + classname + "]: signature verify");
                                return;
                            }
                        }
                    } else {
                        // An anchor without a certificate is matched by exact RFC 2253 subject
                        // string and an equal public key.
                        PublicKey pkey = ta.getCAPublicKey();
                        String caName = ta.getCAName();
                        for (int i = 0; i < certs.length; i++) {
                            if (certs[i].getSubjectX500Principal().getName("RFC2253").equals(caName)) {
                                if (certs[i].getPublicKey().equals(pkey)) {
                                    verifySignature(pkey);
                                    if (debug != null) System.out.println("[" + classname + "]: signature verify");
                                    return;
                                }
                            }
                        }
                    }
                    if (debug != null) {
                        System.out.println("[" + classname + "]: missing certificate. Not able to verify signature");
                    }
                    // Reached when an anchor was found but no chain certificate matched it.
                    throw new OCSPException("missing certificate to verify signature");

                }

            } catch (NoSuchAlgorithmException e) {
                throw new OCSPException(e.getMessage());
            } catch (InvalidKeyException e) {
                throw new OCSPException(e.getMessage());
            } catch (SignatureException e) {
                throw new OCSPException(e.getMessage());
            } catch (CertificateParsingException e) {
                throw new OCSPException(e.getMessage());
            }


        } else
            //there is no signer cert chain.
        { //The signer might be the trusted certificate itself
            try {
                // Without certificates, the only possible signer is the anchor that getResponderTA
                // matches to the responder ID.
                TrustAnchor ta = getResponderTA(trustAnchors);
                if (ta == null) {
                    if (debug != null) {
                        System.out.println("[" + classname + "]:  verify():  Missing certificate. Not able to verify signature on BasicOCSPResponse.");
                    }
                    throw new OCSPException("Missing certificate. Not able to verify signature on BasicOCSPResponse.");
                }
                // The anchor's key comes from its certificate when it has one, otherwise from its
                // CA public key.
                X509Certificate myTACert = ta.getTrustedCert();
                PublicKey key = null;
                if ( myTACert != null ) {
                    key= myTACert.getPublicKey();
                }
                else {
                    key = ta.getCAPublicKey();
                }

                // The algorithm and key are checked before the signature, so a disallowed
                // combination fails even if the signature would verify.
                AlgorithmId myAlgorithmId = AlgorithmId.get(algID);
                //Check if the [signing] algorithm is [still] allowed to be used and is still good
                AlgorithmChecker.check(key, myAlgorithmId);

                if (debug != null) {
                    System.out.println("[" + classname + "]:  verify():  The TrustAnchor's PublicKey from the cert PLUS tag and length is:");
                    byte[] keydata = key.getEncoded();
                    for (int jj = 0; jj < keydata.length; jj++) {
                        // Each byte of the encoded key is printed in uppercase hex followed by a
                        // space.
                        Formatter fmt = new Formatter();
                        fmt.format("%X ",keydata[jj]);
                        System.out.print(fmt);
                    }
                    System.out.println("");
                }

                //We appear to have a valid TrustAnchor public key that the algo says is good.  Does it verify??
                Signature sign = Signature.getInstance(algID);
                sign.initVerify(key);
                sign.update(responseData);
                boolean isGood = sign.verify(sig);
                if (!isGood) {
                    if (debug != null) {
                        System.out.println("[" + classname + "] : verify signature failed");
                    }
                    throw new OCSPException("verify signature failed");
                } else {
                    if (debug != null) {
                        System.out.println("[" + classname + "] : verify signature passed");
                    }
                    return;
                }
            } catch (NoSuchAlgorithmException e) {
                throw new OCSPException(e.getMessage());
            } catch (SignatureException e) {
                throw new OCSPException(e.getMessage());
            } catch (InvalidKeyException e) {
                throw new OCSPException(e.getMessage());
            } catch (CertPathValidatorException e) {
                throw new OCSPException(e.getMessage());
            }

        }
    }


    /**
     * Verify the signature of the response data with the given public key.
     *
     * @param key the public key of the signer
     * @throws OCSPException if the algorithm is not allowed or the signature does not verify
     */
    private void verifySignature(PublicKey key) throws OCSPException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Same checks as the inline paths in verify: algorithm allowance first, then the signature
        // over responseData.
        try {
            AlgorithmChecker.check(key, AlgorithmId.get(algID));
        } catch (CertPathValidatorException e) {
            throw new OCSPException(e.getMessage());
        }
        Signature sign = Signature.getInstance(algID);
        sign.initVerify(key);
        sign.update(responseData);
        // A false result is turned into OCSPException; provider errors propagate for verify to
        // convert.
        if (!sign.verify(sig)) {
            if (debug != null) {
                System.out.println("[" + this.getClass().getName() + "]: verify signature failed");
            }
            throw new OCSPException("verify signature failed");
        }
    }

    /**
     * Get the TrustAnchor that corresponds to this Basic OCSP Response from a non-null Set of TrustAnchors.
     *
     * @param trustAnchors the Set of TrustAnchors
     * @return TA, the TrustAnchor that corresponds to this Basic OCSP Response
     */
    private TrustAnchor getResponderTA( Set trustAnchors)  {

        // When id is null the responder is matched by the key hash in its ResponderID instead of
        // by name.
        X500Name respName = id;

        if (respName != null) {
            Iterator it = trustAnchors.iterator();
            while (it.hasNext()) {
                TrustAnchor ta = (TrustAnchor) it.next();
                // An anchor with a CA name is matched on that name only; one with a trusted
                // certificate is matched on its RFC 2253 subject, and the first match in set order
                // wins.
                if (ta.getCAName() != null) {
                    if (ta.getCAName().equals( respName.getRFC2253Name() )) {
                        return ta;
                    }
                } else {
                    if (ta.getTrustedCert() != null && ta.getTrustedCert().getSubjectX500Principal()
                            .getName("RFC2253").equals(respName.getRFC2253Name())) {
                        return ta;
                    } else {
                        continue;
                    }
                }
            }

        } else {
            // The hash is stored DER-wrapped; the tag and length are stripped so it can be
            // compared with a raw digest.
            byte[] keyhash = responderid.getKeyHash();
            // The key hash is DER-wrapped; strip the tag and length to get the raw hash bytes.
            try {
                DerValue myResponderIdDerValue = new DerValue(keyhash);
                keyhash = myResponderIdDerValue.getDataBytes();
            } catch (IOException e) {
                if (debug != null) {
                    System.out.println("BasicOCSPResponse.java:  getResponderTA():  A failure was encountered while processing the responderId.");
                    e.printStackTrace();
                }
                // A responder ID whose key hash cannot be parsed matches no anchor.
                return null;
            }

            Iterator it = trustAnchors.iterator();
            while (it.hasNext()) {

                // A fresh digest is created for each anchor, so no hash state carries over between
                // iterations.
                MessageDigest sha1 = null;
                TrustAnchor ta = (TrustAnchor) it.next();
                X509Certificate myTACert = ta.getTrustedCert();
                byte[] keydata = null;

                if ( myTACert != null ) {
                    // getEncoded gives the full SubjectPublicKeyInfo, which is decoded below to
                    // isolate the key bits.
                    keydata = myTACert.getPublicKey().getEncoded();
                    if (debug != null) {
                        System.out.println("BasicOCSPResponse.java:  getResponderTA():  The TrustAnchor's PublicKey from the TrustAnchor cert PLUS tag and length is:");
                        for (int jj = 0; jj < keydata.length; jj++) {
                            Formatter fmt = new Formatter();
                            fmt.format("%X ",keydata[jj]);
                            System.out.print(fmt);
                        }
                        System.out.println("");
                    }
                }
                else {
                    PublicKey myCAPublicKey =  ta.getCAPublicKey();
                    if ( myCAPublicKey == null ) {
                        // An anchor with neither a certificate nor a CA key cannot be hashed and
                        // is skipped.
                        continue;
                    }
                    keydata = myCAPublicKey.getEncoded();
                }

                // Decoding separates the subjectPublicKey bits from the algorithm identifier, tag
                // and length, so only the key bits are hashed, as OCSP defines the key hash.
                X509KeyForCertPath myX509Key = new X509KeyForCertPath();

                try {
                     myX509Key.decode(keydata);
                } catch (InvalidKeyException e) {
                    if (debug != null) {
                        System.out.println("BasicOCSPResponse.java:  getResponderTA():  An invalid TrustAnchor key was encountered while processing the following TrustAnchor:");
                        System.out.println( ta.toString() );
                        e.printStackTrace();
                    }
                    continue;  // TA has a bad key; try the next one
                }

                BitArray x509KeyBitArray = myX509Key.getKey();
                byte[] x509KeyByteArray = x509KeyBitArray.toByteArray();

                if (debug != null) {
                    System.out.println("BasicOCSPResponse.java:  getResponderTA():  The key 'ONLY' is:");
                    for (int jj = 0; jj < x509KeyByteArray.length; jj++) {
                        Formatter fmt = new Formatter();
                        fmt.format("%X ",x509KeyByteArray[jj]);
                        System.out.print(fmt);
                    }
                    System.out.println("");
                }

                // we finally got the X509 key.  Now let's do the SHA-1 hash

                try {
                    sha1 = MessageDigest.getInstance("SHA-1");
                } catch (NoSuchAlgorithmException ex) {
                    // Without SHA-1 no anchor can be matched by key, so null is returned and
                    // verify reports a missing certificate.
                    return null;
                }
                sha1.update(x509KeyByteArray);
                byte[] keyhash2 = sha1.digest();

                if (debug != null) {
                    System.out.println("Comparing the keyhash from the responderId of the BasicOCSPResponse...");
                    for (int jj = 0; jj < keyhash.length; jj++) {
                        Formatter fmt = new Formatter();
                        fmt.format("%X ",keyhash[jj]);
                        System.out.print(fmt);
                    }
                    System.out.println("");
                    System.out.println("To the keyhash from the TrustAnchor...");
                    for (int jj = 0; jj < keyhash2.length; jj++) {
                        Formatter fmt = new Formatter();
                        fmt.format("%X ",keyhash2[jj]);
                        System.out.print(fmt);
                    }
                    System.out.println("");
                }

                // Arrays.equals compares length and contents, so a hash of another length never
                // matches.
                if ( Arrays.equals( keyhash, keyhash2 ) ) {
                    if (debug != null) {
                        System.out.println("BasicOCSPResponse.java:  getResponderTA():  The hash of this TrustAnchor's public key matches the one in the BasicOCSPResponse.");
                        System.out.println("                                            Return this TrustAnchor to the caller.");
                    }
                    return ta;
                } else {
                    if (debug != null) {
                        System.out.println("BasicOCSPResponse.java:  getResponderTA():  The hash of this TrustAnchors public key DOES NOT match the one in the BasicOCSPResponse.");
                        System.out.println("                                            Examine the next TrustAnchor, if any.");
                    }
                    continue;
                }
            }
        }
        // Null means no anchor matched; both verify paths then throw OCSPException.
        return null;
    }
}
