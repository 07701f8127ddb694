package com.renritor.db.oauth;

/**
 * What DBOAuthAuthModel reads from the credentials of a client with a secret.
 */
public interface DBOAuthCredentials {
    String getClientId();

    String getClientSecret();

    String getScope();

    /**
     * A non-empty value lets DBOAuthAuthModel skip sign-in.
     */
    String getCachedAccessToken();

    void setCachedAccessToken(String accessToken);
}
