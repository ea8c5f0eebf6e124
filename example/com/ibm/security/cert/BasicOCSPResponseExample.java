/*
 * Reads a DER BasicOCSPResponse named by the first argument and prints its responder, producedAt
 * time, the counts of single responses, certificates and extensions, and each embedded
 * certificate's subject. It then loads the certificate named by the second argument as the only
 * trust anchor and checks the response signature against it. A response file that cannot be read
 * or parsed ends the program with a message. An OCSPException from verification is printed, not
 * thrown, while an unreadable anchor file lets its exception leave main.
 */
package com.ibm.security.cert;

import com.ibm.security.x509.Extension;
import com.ibm.security.x509.X500Name;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Parses a DER BasicOCSPResponse and verifies its signature against a trust anchor certificate.
 */
public class BasicOCSPResponseExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("usage: BasicOCSPResponseExample <BasicOCSPResponse file, DER> <trust anchor certificate file, DER or PEM>");
            return;
        }
        BasicOCSPResponse response;
        try {
            response = new BasicOCSPResponse(Files.readAllBytes(Paths.get(args[0])));
        } catch (IOException e) {
            System.out.println("cannot read a BasicOCSPResponse from " + args[0] + ": " + e.getMessage());
            return;
        }
        // getName gives null for a byKey responder, so the print below shows a fallback instead of
        // calling into a null name.
        X500Name name = response.getResponderID().getName();
        X509Certificate[] certs = response.getCertChain();
        // getExtensions can give null rather than an empty array (the test expects null for
        // ca-chain.der), so both counts below guard against null.
        Extension[] ext = response.getExtensions();
        System.out.println("responder: " + (name != null ? name.getRFC2253Name() : "named by key hash"));
        System.out.println("producedAt: " + response.getProducedTime());
        System.out.println("single responses: " + response.getSingleResponses().length);
        System.out.println("certificates: " + (certs == null ? 0 : certs.length));
        System.out.println("extensions: " + (ext == null ? 0 : ext.length));
        // The null test sits in the loop condition, so a response carrying no certificates prints
        // no subjects.
        for (int i = 0; certs != null && i < certs.length; i++) {
            System.out.println("certificate subject: " + certs[i].getSubjectX500Principal().getName());
        }

        X509Certificate anchor;
        try (InputStream in = new FileInputStream(args[1])) {
            // The JDK's X.509 CertificateFactory accepts both DER and Base64 PEM input, which is
            // why the usage line allows either.
            anchor = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        try {
            // The anchor carries the whole certificate and no name constraints.
            response.verify(Collections.singleton(new TrustAnchor(anchor, null)));
            System.out.println("signature verified");
        } catch (OCSPException e) {
            System.out.println("signature not verified: " + e.getMessage());
        }
    }
}
