/*
 * Connects to DB2 through Microsoft Entra ID with a web OAuth flow, reusing a generic OAuth base
 * model for the token exchange and supplying only the tenant-specific authorize and token
 * endpoints. Five auth properties are stored in and read from the connection configuration:
 * tenant, client id, scope, client secret and a base64 SSL certificate. After the base
 * authentication runs, a configured certificate is decoded and written once per data source to a
 * temporary file in the platform's certificate storage. The driver properties are then pointed at
 * that file. Token-related driver properties are filled in by the setConnectionProperties
 * override, and every property write uses putIfAbsent, so values already present win.
 */
package com.renritor.db.db2.entra.id;

import com.renritor.db.oauth.DBOAuthAuthModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.oauth.OAuthTokens;

public class DB2EntraIdWebAuthModel extends DBOAuthAuthModel<Db2EntraAuthCredentials> {
    private static final Log log = Log.getLog(DB2EntraIdWebAuthModel.class);

    @Override
    public Db2EntraAuthCredentials createCredentials() {
        return new Db2EntraAuthCredentials();
    }

    @Override
    public Db2EntraAuthCredentials loadCredentials(
            DBPDataSourceContainer dataSource,
            DBPConnectionConfiguration configuration) {
        // Values are copied as stored, without trimming; trimming happens only on save.
        Db2EntraAuthCredentials credentials = createCredentials();
        credentials.setTenantId(configuration.getAuthProperty(Db2EntraAuthConstants.AUTH_PROP_TENANT_ID));
        credentials.setClientId(configuration.getAuthProperty(Db2EntraAuthConstants.AUTH_PROP_CLIENT_ID));
        credentials.setScope(configuration.getAuthProperty(Db2EntraAuthConstants.AUTH_PROP_SCOPE));
        credentials.setClientSecret(configuration.getAuthProperty(Db2EntraAuthConstants.AUTH_PROP_CLIENT_SECRET));
        credentials.setSslCertificate(configuration.getAuthProperty(Db2EntraAuthConstants.AUTH_PROP_SSL_CERT));
        return credentials;
    }

    @Override
    public void saveCredentials(
            DBPDataSourceContainer dataSource,
            DBPConnectionConfiguration configuration,
            Db2EntraAuthCredentials credentials) {
        // Each value is trimmed before storing, so a tenant id entered as " abc " is saved as
        // "abc" and later formats cleanly into the endpoint paths built from it.
        configuration.setAuthProperty(Db2EntraAuthConstants.AUTH_PROP_TENANT_ID, CommonUtils.trim(credentials.getTenantId()));
        configuration.setAuthProperty(Db2EntraAuthConstants.AUTH_PROP_CLIENT_ID, CommonUtils.trim(credentials.getClientId()));
        configuration.setAuthProperty(Db2EntraAuthConstants.AUTH_PROP_SCOPE, CommonUtils.trim(credentials.getScope()));
        configuration.setAuthProperty(Db2EntraAuthConstants.AUTH_PROP_CLIENT_SECRET, CommonUtils.trim(credentials.getClientSecret()));
        configuration.setAuthProperty(Db2EntraAuthConstants.AUTH_PROP_SSL_CERT, CommonUtils.trim(credentials.getSslCertificate()));
    }

    @Override
    public Object initAuthentication(
            @NotNull DBRProgressMonitor monitor,
            @NotNull DBPDataSource dataSource,
            @NotNull Db2EntraAuthCredentials credentials,
            @Nullable DBPConnectionConfiguration connectionInfo,
            @NotNull Properties connectionProperties
    ) throws DBException {
        // The base authentication runs first; the certificate step then adds to the same
        // Properties object, and the base result is returned unchanged.
        Object authResult = super.initAuthentication(monitor, dataSource, credentials, connectionInfo, connectionProperties);

        // Without a certificate no SSL driver properties are added by this method.
        if (CommonUtils.isNotEmpty(credentials.getSslCertificate())) {
            extractAndSetCertificateProperties(dataSource, credentials, connectionProperties);
        }

        return authResult;
    }

    private void extractAndSetCertificateProperties(
            DBPDataSource dataSource,
            Db2EntraAuthCredentials credentials,
            Properties connectionProperties
    ) throws DBException {
        // The data source context attribute caches the written file's path, so later calls on the
        // same data source reuse that file instead of writing a new temporary file each time.
        String certLocation = (String) dataSource.getContextAttribute("sslCertLocation");

        if (certLocation == null) {
            try {
                // A malformed base64 string throws IllegalArgumentException, which the catch below
                // wraps in a DBException together with I/O errors.
                byte[] certificateByteArray = Base64.getDecoder().decode(credentials.getSslCertificate());
                Path storageFolder = DBWorkbench.getPlatform().getCertificateStorage().getStorageFolder();

                // createTempFile inserts a random part between prefix and suffix, giving names
                // like db2-certificate-<container id><random>.crt, so repeated writes never
                // collide.
                Path certTempFileLocation = Files.createTempFile(
                        storageFolder,
                        "db2-certificate-" + dataSource.getContainer().getId(),
                        ".crt"
                );

                ((JDBCDataSource)dataSource).trackTempFile(certTempFileLocation);
                // The file is registered with the data source through trackTempFile before the
                // bytes are written, so it is already registered if the write throws.
                Files.write(certTempFileLocation, certificateByteArray);

                certLocation = certTempFileLocation.toAbsolutePath().toString();

                // The path is cached only after a successful write, so a failed attempt leaves the
                // attribute null and the next call decodes and writes again.
                dataSource.setContextAttribute("sslCertLocation", certLocation);
            } catch (IOException | IllegalArgumentException e) {
                throw new DBException("Can not extract wallet archive", e);
            }
        }

        // A certificate location or sslConnection value already in the properties is kept;
        // sslConnection becomes "true" only when it was unset.
        connectionProperties.putIfAbsent(Db2EntraAuthConstants.DRIVER_PROP_CERTIFICATE_LOCATION, certLocation);
        connectionProperties.putIfAbsent(Db2EntraAuthConstants.DRIVER_PROP_SSL_CONNECTION, "true");
    }

    /**
     * A token counts as valid only when it is non-empty and Db2EntraAuthUtils.isTokenExpired
     * reports it as not expired.
     */
    protected boolean isAccessTokenValid(String accessToken) {
        return CommonUtils.isNotEmpty(accessToken) && !Db2EntraAuthUtils.isTokenExpired(accessToken);
    }

    @Override
    protected String getTokenUrl(DBPConnectionConfiguration connectionInfo, Db2EntraAuthCredentials credentials) {
        // The tenant id becomes a path segment, so tenant "abc" gives .../abc/oauth2/v2.0/token.
        return "https://login.microsoftonline.com/%s/oauth2/v2.0/token".formatted(credentials.getTenantId());
    }

    @Override
    protected String getAuthUrl(DBPConnectionConfiguration connectionInfo, Db2EntraAuthCredentials credentials) {
        // Same tenant segment as the token endpoint, so both endpoints always target one tenant.
        return "https://login.microsoftonline.com/%s/oauth2/v2.0/authorize".formatted(credentials.getTenantId());
    }

    @Override
    protected Properties setConnectionProperties(DBPConnectionConfiguration connectionInfo, Db2EntraAuthCredentials credentials, Properties connectionProperties, OAuthTokens response) {
        // The access token from the OAuth response is handed to the driver as a JWT; an
        // accessToken already in the properties is kept rather than overwritten.
        connectionProperties.putIfAbsent("accessToken", response.accessToken());
        connectionProperties.putIfAbsent("accessTokenType", "JWT");
        connectionProperties.putIfAbsent("securityMechanism", "19"); // TODO!!! find out what is this constant means and perform a proper refactoring
        return connectionProperties;
    }
}
