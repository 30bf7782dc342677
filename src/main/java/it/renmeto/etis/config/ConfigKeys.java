/*
 * Names the configuration keys as string constants, grouped by transport layer, proxy, receiver,
 * session and monitor settings. As interface fields they are implicitly public, static and final,
 * and as compile-time constants their values are copied into any class that uses them, so changing
 * a value needs those classes recompiled too.
 */
package it.renmeto.etis.config;

public interface ConfigKeys
{
    // Transport layer keys
    public static final String TLAYER_ENCRYPTION                = "Encryption";
    /**
     * Same text as RECEIVER_CLASS, so a lookup by either constant finds the same entry in one map.
     */
    public static final String TLAYER_CLASS                     = "Class";
    public static final String TLAYER_CONNECTION_STRING         = "Connection";

    public static final String TLAYER_PROXY_SECTION             = "Proxy";
    public static final String TLAYER_PROXY_TYPE                = "Type";
    public static final String TLAYER_PROXY_HTTP_VER            = "HTTP";
    public static final String TLAYER_PROXY_TARGET              = "Target";
    public static final String TLAYER_PROXY_USERNAME            = "User";
    public static final String TLAYER_PROXY_PASSWORD            = "Password";
    public static final String TLAYER_PROXY_DOMAIN              = "Domain";

    /**
     * Same text as TLAYER_CONNECTION_STRING; the two are interchangeable as lookup keys.
     */
    public static final String TLAYER_SECTION                   = "Connection";
    public static final String TLAYER_MODE                      = "Transport";
    public static final String TLAYER_ASCII_MODE                = "ASCII";
    public static final String TLAYER_BINARY_MODE               = "BinaryHeader";

    // Receiver section keys
    public static final String RECEIVER_ASYNC_SUBSCRIPTIONS     = "AsyncSubscriptions";
    public static final String RECEIVER_FAULT_TOLERANCE         = "FaultTolerance";
    public static final String RECEIVER_LOAD_BALANCING          = "LoadBalancing";
    public static final String RECEIVER_RECON_ATTEMPTS          = "ReconAttempts";
    public static final String RECEIVER_HEARTBEAT_INTERVAL      = "HeartBeat";
    public static final String RECEIVER_CLASS                   = "Class";

    // Session layer keys
    public static final String SESSIONLAYER                     = "Session";

    // Monitor keys
    public static final String MONITOR_MODE                     = "Mode";
    public static final String MONITOR_GROUP                    = "Group";

    public static final String USERNAME                         = "Username";
    /**
     * Same text as TLAYER_PROXY_PASSWORD, so both match one entry in a single map.
     */
    public static final String PASSWORD                         = "Password";

    public static final String CRYPTEDUSER                      = "CryptedUser";
}
