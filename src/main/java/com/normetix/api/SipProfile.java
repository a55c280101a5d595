package com.normetix.api;

/**
 * A SIP account as the wizard builds it. The SIP engine that registers it is outside this app.
 */
public class SipProfile {
    public static final long INVALID_ID = -1;

    public static final int TRANSPORT_AUTO = 0;
    public static final int TRANSPORT_TCP = 2;

    public long id = INVALID_ID;
    public String display_name;
    /** The SIP identity, such as {@code <sip:0712345678@example.org>}. */
    public String acc_id;
    public String username;
    /** The password. */
    public String data;
    public int transport = TRANSPORT_AUTO;
    public String[] proxies;
}
