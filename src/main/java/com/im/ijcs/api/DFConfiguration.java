package com.im.ijcs.api;

/**
 * Runtime configuration flags, read from system properties.
 */
public final class DFConfiguration {

    private static final String CONNECT_BACKEND_MODE = "com.im.ijcs.connectBackendMode";

    private DFConfiguration() {
    }

    /**
     * Whether the library runs as the back end of a connect server: true when the system property
     * {@code com.im.ijcs.connectBackendMode} is {@code "true"}; false by default.
     */
    public static boolean isConnectBackendMode() {
        // Boolean.getBoolean compares case-insensitively, so "TRUE" also enables the mode. An
        // unset property gives false.
        return Boolean.getBoolean(CONNECT_BACKEND_MODE);
    }
}
