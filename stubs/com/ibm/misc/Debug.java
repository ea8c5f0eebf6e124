/*
 * Stand-in for the platform's com.ibm.misc.Debug: only the members this library calls.
 */
package com.ibm.misc;

public class Debug {

    /**
     * Returns a Debug when the system property java.security.debug names
     * the option (or "all"), else null.
     */
    public static Debug getInstance(String option) {
        String value = System.getProperty("java.security.debug");
        if (value == null) {
            return null;
        }
        for (String name : value.toLowerCase().split("[,: ]+")) {
            if (name.equals("all") || name.equals(option.toLowerCase())) {
                return new Debug();
            }
        }
        return null;
    }
}
