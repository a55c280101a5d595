package com.normetix.api;

import java.nio.charset.StandardCharsets;

public final class SipUri {

    private SipUri() {
    }

    /** Characters a SIP user part may hold as they are (RFC 3261, 25.1), beside letters and digits. */
    private static final String USER_CHARS = "-_.!~*'()&=+$,;?/";

    /**
     * Escapes a user name for the user part of a SIP URI: every other character becomes %XX of
     * its UTF-8 bytes.
     */
    public static String encodeUser(String user) {
        StringBuilder out = new StringBuilder();
        for (byte b : user.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || USER_CHARS.indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append(String.format("%%%02X", b & 0xff));
            }
        }
        return out.toString();
    }
}
