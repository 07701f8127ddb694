/*
 * Holds the string keys shared by the DB2 Entra ID auth models: auth properties kept in the
 * connection configuration, runtime attribute keys for cached tokens, and driver property names
 * for SSL.
 */
package com.renritor.db.db2.entra.id;

public final class Db2EntraAuthConstants {
    // Authentication parameters
    public static final String AUTH_PROP_TENANT_ID = "db2.entra.tenant_id";
    public static final String AUTH_PROP_CLIENT_ID = "db2.entra.client_id";
    public static final String AUTH_PROP_CLIENT_SECRET = "db2.entra.client_secret";
    public static final String AUTH_PROP_SCOPE = "db2.entra.scope";
    public static final String AUTH_PROP_SSL_CERT = "db2.entra.ssl_certificate";
    public static final String ATTR_ACCESS_TOKEN = "db2.entra.access_token";
    public static final String ATTR_REFRESH_TOKEN = "db2.entra.refresh_token";

    /**
     * Same text as the context attribute key that DB2EntraIdWebAuthModel uses to cache the
     * certificate path.
     */
    public static final String DRIVER_PROP_CERTIFICATE_LOCATION = "sslCertLocation";
    public static final String DRIVER_PROP_SSL_CONNECTION = "sslConnection";

    private Db2EntraAuthConstants() {
        // Constants class should not be instantiated
    }
}
