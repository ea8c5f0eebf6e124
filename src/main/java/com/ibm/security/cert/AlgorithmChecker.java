package com.ibm.security.cert;

import com.ibm.security.x509.AlgorithmId;

import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPathValidatorException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the signature algorithm of a response against the JDK's security
 * property jdk.certpath.disabledAlgorithms: an entry that is a name alone
 * disables that algorithm or a part of it (MD5 of MD5withRSA), and a
 * "keySize &lt;" entry disables smaller keys of its key algorithm.
 * Other kinds of entry don't apply to a response signature.
 */
class AlgorithmChecker {

    /**
     * Returns quietly when nothing applies, and throws on the first disabling entry.
     */
    static void check(PublicKey key, AlgorithmId algorithm) throws CertPathValidatorException {
        String disabled = Security.getProperty("jdk.certpath.disabledAlgorithms");
        // With the property unset, no algorithm or key size is disabled.
        if (disabled == null) {
            return;
        }
        String name = algorithm.getName();
        // The split is case-insensitive, so "SHA256withRSA" gives SHA256, RSA and then the whole
        // name; an entry equal to any of them disables it.
        List<String> names = new ArrayList<String>(Arrays.asList(name.split("(?i)with|and")));
        names.add(name);
        int keySize = keySize(key);
        for (String entry : disabled.split(",")) {
            // "RSA keySize < 2048" splits into four words; entries of any other shape are skipped.
            String[] words = entry.trim().split("\\s+");
            if (words.length == 1) {
                for (String part : names) {
                    if (part.equalsIgnoreCase(words[0])) {
                        throw new CertPathValidatorException("disabled algorithm: " + name);
                    }
                }
            } else if (words.length == 4 && words[1].equals("keySize") && words[2].equals("<")
                    && words[0].equalsIgnoreCase(key.getAlgorithm()) && words[3].matches("\\d+")
                    && keySize < Integer.parseInt(words[3])) {
                throw new CertPathValidatorException("disabled key size: " + key.getAlgorithm()
                        + " " + keySize + " bits");
            }
        }
    }

    /**
     * The size compared with keySize entries: 2048 for a 2048-bit RSA modulus, 256 for an EC key
     * on a 256-bit curve.
     */
    private static int keySize(PublicKey key) {
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        } else if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
            return ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof ECKey) {
            return ((ECKey) key).getParams().getOrder().bitLength();
        }
        // Other key types, and DSA keys without parameters, are never disabled by size.
        return Integer.MAX_VALUE;
    }
}
