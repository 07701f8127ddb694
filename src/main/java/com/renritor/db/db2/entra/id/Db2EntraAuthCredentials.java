/*
 * Mutable settings shared by both Entra ID models: tenant, client and scope, plus a client secret
 * and a Base64-encoded SSL certificate for the web flow, and the tokens kept between connects.
 * Through DBOAuthCredentials an OAuth model reads the client id, secret and scope, and writes the
 * access token back.
 */
package com.renritor.db.db2.entra.id;

import com.renritor.db.oauth.DBOAuthCredentials;

/**
 * Settings and token cache of both Entra ID models.
 */
public class Db2EntraAuthCredentials implements DBOAuthCredentials {
    private String tenantId;
    private String clientId;
    private String scope;
    private String clientSecret;
    /**
     * Base64 text of the certificate bytes; Db2EntraSignInTest expects the web model to write
     * exactly these bytes to the file named by sslCertLocation.
     */
    private String sslCertificate;
    /**
     * DBOAuthAuthModel reuses this token while isAccessTokenValid accepts it, and overwrites it
     * after each sign-in.
     */
    private String cachedAccessToken;
    private String cachedRefreshToken;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getSslCertificate() {
        return sslCertificate;
    }

    public void setSslCertificate(String sslCertificate) {
        this.sslCertificate = sslCertificate;
    }

    @Override
    public String getCachedAccessToken() {
        return cachedAccessToken;
    }

    @Override
    public void setCachedAccessToken(String cachedAccessToken) {
        this.cachedAccessToken = cachedAccessToken;
    }

    public String getCachedRefreshToken() {
        return cachedRefreshToken;
    }

    public void setCachedRefreshToken(String cachedRefreshToken) {
        this.cachedRefreshToken = cachedRefreshToken;
    }
}
