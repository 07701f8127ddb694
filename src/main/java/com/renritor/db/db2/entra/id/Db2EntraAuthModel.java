/*
 * Authenticates DB2 connections against Microsoft Entra ID with the device-code flow.
 * initAuthentication looks for an access token first in the connection's runtime attributes and
 * then in the credentials' cache. When the token is missing or expired it tries the refresh token,
 * and falls back to an interactive login through Db2EntraTokenService. Every new token pair is
 * written to both stores by saveTokens, and authLock makes token lookup, refresh and login one
 * step per model instance. The resulting token goes into the JDBC properties together with fixed
 * token-type and security-mechanism values.
 */
package com.renritor.db.db2.entra.id;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.oauth.OAuthTokens;
import org.jkiss.utils.oauth.OAuthUtils;

public class Db2EntraAuthModel implements DBAAuthModel<Db2EntraAuthCredentials> {
    private static final Log log = Log.getLog(Db2EntraAuthModel.class);
    /**
     * Held by initAuthentication and refreshCredentials, so two concurrent connects on one model
     * instance cannot start two logins or interleave token saves.
     */
    private final Object authLock = new Object();

    @Override
    public Db2EntraAuthCredentials createCredentials() {
        return new Db2EntraAuthCredentials();
    }

    @Override
    public Db2EntraAuthCredentials loadCredentials(
            DBPDataSourceContainer dataSource,
            DBPConnectionConfiguration configuration) {
        // Only tenant, client id and scope are read; this model does not use a client secret or
        // certificate.
        Db2EntraAuthCredentials credentials = createCredentials();
        credentials.setTenantId(configuration.getAuthProperty(Db2EntraAuthConstants.AUTH_PROP_TENANT_ID));
        credentials.setClientId(configuration.getAuthProperty(Db2EntraAuthConstants.AUTH_PROP_CLIENT_ID));
        credentials.setScope(configuration.getAuthProperty(Db2EntraAuthConstants.AUTH_PROP_SCOPE));
        return credentials;
    }

    @Override
    public void saveCredentials(
            DBPDataSourceContainer dataSource,
            DBPConnectionConfiguration configuration,
            Db2EntraAuthCredentials credentials) {
        configuration.setAuthProperty(Db2EntraAuthConstants.AUTH_PROP_TENANT_ID, CommonUtils.trim(credentials.getTenantId()));
        configuration.setAuthProperty(Db2EntraAuthConstants.AUTH_PROP_CLIENT_ID, CommonUtils.trim(credentials.getClientId()));
        configuration.setAuthProperty(Db2EntraAuthConstants.AUTH_PROP_SCOPE, CommonUtils.trim(credentials.getScope()));
    }

    @Override
    public Object initAuthentication(
            @NotNull DBRProgressMonitor monitor,
            @NotNull DBPDataSource dataSource,
            @NotNull Db2EntraAuthCredentials credentials,
            @Nullable DBPConnectionConfiguration connectionInfo,
            @NotNull Properties connectionProperties) throws DBException {
        synchronized (authLock) {
            String accessToken = getAccessToken(credentials, connectionInfo);

            if (CommonUtils.isEmpty(accessToken) || Db2EntraAuthUtils.isTokenExpired(accessToken)) {
                String refreshToken = getRefreshToken(credentials, connectionInfo);

                // A refresh failure is logged at debug level and swallowed, leaving accessToken at
                // its old empty or expired value so the check below starts an interactive login.
                if (!CommonUtils.isEmpty(refreshToken)) {
                    try {
                        accessToken = refreshAccessToken(credentials, connectionInfo, refreshToken);
                    } catch (Exception e) {
                        log.debug("Failed to refresh access token, fallback to interactive login", e);
                    }
                }

                // Reached after any of three outcomes: no refresh token, a failed refresh, or a
                // null from refreshAccessToken because tenant, client or scope is empty; in the
                // last case obtainAccessToken throws the configuration error.
                if (CommonUtils.isEmpty(accessToken) || Db2EntraAuthUtils.isTokenExpired(accessToken)) {
                    var response = obtainAccessToken(monitor, credentials);
                    accessToken = response.accessToken();
                    saveTokens(credentials, connectionInfo, response);
                }
            }

            // Catches a token source that returned an empty access token string.
            if (CommonUtils.isEmpty(accessToken)) {
                throw new DBException("Failed to obtain access token from Microsoft Entra ID");
            }

            // Set access token for JDBC connection
            connectionProperties.putIfAbsent("accessToken", accessToken);
            // Runs inside the lock, after the token is set, so the token and its fixed companion
            // properties land in the same Properties object together.
            collectConnectionProperties(dataSource.getContainer(), credentials, connectionInfo, connectionProperties, true);
        }

        // The credentials object itself is the authentication result.
        return credentials;
    }

    private String getAccessToken(Db2EntraAuthCredentials credentials, DBPConnectionConfiguration connectionInfo) {
        String token = (String)connectionInfo.getRuntimeAttribute(Db2EntraAuthConstants.ATTR_ACCESS_TOKEN);
        // An empty or missing runtime attribute falls back to the token cached on the credentials
        // object.
        return CommonUtils.isEmpty(token) ? credentials.getCachedAccessToken() : token;
    }

    private String getRefreshToken(Db2EntraAuthCredentials credentials, DBPConnectionConfiguration connectionInfo) {
        String token = (String)connectionInfo.getRuntimeAttribute(Db2EntraAuthConstants.ATTR_REFRESH_TOKEN);
        return CommonUtils.isEmpty(token) ? credentials.getCachedRefreshToken() : token;
    }

    /**
     * Writing both stores keeps getAccessToken and getRefreshToken consistent; a response without
     * a refresh token overwrites the previous one with null.
     */
    private void saveTokens(Db2EntraAuthCredentials credentials, DBPConnectionConfiguration connectionInfo, OAuthTokens response) {
        String accessToken = response.accessToken();
        String refreshToken = response.refreshToken();

        credentials.setCachedAccessToken(accessToken);
        credentials.setCachedRefreshToken(refreshToken);
        connectionInfo.setRuntimeAttribute(Db2EntraAuthConstants.ATTR_ACCESS_TOKEN, accessToken);
        connectionInfo.setRuntimeAttribute(Db2EntraAuthConstants.ATTR_REFRESH_TOKEN, refreshToken);
    }

    private String refreshAccessToken(
            Db2EntraAuthCredentials credentials,
            DBPConnectionConfiguration configuration,
            String refreshToken
    ) throws DBException {
        log.debug("Refreshing Microsoft Entra access token for client: " + credentials.getClientId());

        // Trimmed copies are used only for the request; the stored credential values are not
        // changed.
        String tenantId = CommonUtils.trim(credentials.getTenantId());
        String clientId = CommonUtils.trim(credentials.getClientId());
        String scope = CommonUtils.trim(credentials.getScope());

        // Returns null instead of throwing, so initAuthentication moves on to obtainAccessToken,
        // which reports the missing configuration.
        if (CommonUtils.isEmpty(tenantId) || CommonUtils.isEmpty(clientId) || CommonUtils.isEmpty(scope)) {
            return null;
        }

        String tokenEndpoint = "https://login.microsoftonline.com/" + tenantId + "/oauth2/v2.0/token";

        try {
            final int timeoutSec = 120;
            // On success the new pair is saved before returning, so a refresh token rotated by the
            // server replaces the old one in both stores.
            var response = OAuthUtils.refreshAccessToken(tokenEndpoint, clientId, refreshToken, scope, timeoutSec);
            saveTokens(credentials, configuration, response);

            return response.accessToken();
        } catch (Exception e) {
            // Any failure becomes a DBException, which initAuthentication catches and answers with
            // an interactive login.
            throw new DBException("Error refreshing access token", e);
        }
    }

    public void endAuthentication(
            DBPDataSourceContainer dataSource,
            DBPConnectionConfiguration configuration,
            Properties connectionProperties) {
        // No cleanup needed
    }

    @Override
    public void refreshCredentials(
            @NotNull DBRProgressMonitor monitor,
            @NotNull DBPDataSourceContainer dataSource,
            @NotNull DBPConnectionConfiguration configuration,
            @NotNull Db2EntraAuthCredentials credentials) throws DBException {
        synchronized (authLock) {
            // Both stores are cleared before the login, so if obtainAccessToken throws, no old
            // token remains and the next initAuthentication goes straight to a new login.
            saveTokens(credentials, configuration, new OAuthTokens(null, null));
            OAuthTokens response = obtainAccessToken(monitor, credentials);
            saveTokens(credentials, configuration, response);
        }
    }

    @Override
    public void collectConnectionProperties(
            DBPDataSourceContainer dataSourceContainer,
            Db2EntraAuthCredentials credentials,
            DBPConnectionConfiguration configuration,
            Properties properties,
            boolean collectSecuredProps) {
        // Ignores its container, credentials and configuration arguments; it adds the same two
        // fixed values on each call and keeps any already present.
        properties.putIfAbsent("accessTokenType", "JWT");
        properties.putIfAbsent("securityMechanism", "19"); // TOKEN specific security mechanism
    }

    /**
     * Validates the trimmed tenant, client id and scope, builds the tenant's token and device-code
     * endpoints, and runs the interactive flow; unlike refreshAccessToken, missing settings raise
     * a DBException here.
     */
    protected OAuthTokens obtainAccessToken(
            @NotNull DBRProgressMonitor monitor,
            Db2EntraAuthCredentials credentials) throws DBException {
        log.debug("Obtaining Microsoft Entra access token for client: " + credentials.getClientId());

        String tenantId = CommonUtils.trim(credentials.getTenantId());
        String clientId = CommonUtils.trim(credentials.getClientId());
        String scope = CommonUtils.trim(credentials.getScope());

        if (CommonUtils.isEmpty(tenantId) || CommonUtils.isEmpty(clientId) || CommonUtils.isEmpty(scope)) {
            throw new DBException("Microsoft Entra ID credentials are not fully configured (tenant/client/scope)");
        }

        String authorityHost = "https://login.microsoftonline.com";
        String tokenEndpoint = authorityHost + "/" + tenantId + "/oauth2/v2.0/token";
        String deviceCodeEndpoint = authorityHost + "/" + tenantId + "/oauth2/v2.0/devicecode";

        try {
            final int timeoutSec = 120;
            // Every exception from the flow, including its own cancel or expiry DBException, is
            // wrapped again under this message.
            return Db2EntraTokenService.requestAccessTokenDeviceCode(monitor, deviceCodeEndpoint, tokenEndpoint, clientId, scope, timeoutSec);
        } catch (Exception e) {
            throw new DBException("Error obtaining access token from Microsoft Entra ID", e);
        }
    }
}
