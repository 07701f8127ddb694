/*
 * Runs both Entra ID models end to end against SignInStub, which is started once for the class.
 * The test instance serves as the UI service: an HttpClient that follows redirects fetches each
 * page a model asks to show, standing in for a browser, so a redirect to a model's loopback
 * listener arrives as it would from a real browser. pagesOpened counts those pages, which lets
 * tests prove that later connects reuse or refresh a token without a second sign-in. JUnit makes a
 * new instance for each test, so the counter, the decline flag and the configuration start fresh.
 */
package com.renritor.db.db2.entra.id;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIServiceAuth;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import signin.SignInStub;

class Db2EntraSignInTest implements UIServiceAuth {
    private final HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
    private final JDBCDataSource dataSource = new JDBCDataSource(() -> "id");
    private final DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
    private final Db2EntraAuthModel deviceModel = new Db2EntraAuthModel();
    private final DB2EntraIdWebAuthModel webModel = new DB2EntraIdWebAuthModel();
    private int pagesOpened;
    /**
     * When set, device-code pages are opened with a decline flag, so the sign-in is refused.
     */
    private boolean decline;

    @BeforeAll
    static void startSignIn() throws Exception {
        SignInStub.start();
    }

    /**
     * Registered again before each test because the service slot is global and deviceCodeFailures
     * clears it.
     */
    @BeforeEach
    void registerUser() {
        DBWorkbench.registerService(UIServiceAuth.class, this);
    }

    @Override
    public void showCodePopup(URI verificationUri, String userCode, CompletableFuture<Void> future) {
        // Puts the user code into the query, as a person would type it on the verification page.
        showSignInPage(URI.create(verificationUri + "?code=" + userCode + (decline ? "&decline" : "")));
    }

    @Override
    public void showSignInPage(URI page) {
        pagesOpened++;
        // Any transport error fails the test here, inside the model's call.
        assertDoesNotThrow(() -> browser.send(HttpRequest.newBuilder(page).build(), HttpResponse.BodyHandlers.discarding()));
    }

    /**
     * Saves and then reloads through the model, so every test also covers the save and load
     * mapping and connects with the loaded copy.
     */
    private Db2EntraAuthCredentials settings(DBAAuthModel<Db2EntraAuthCredentials> model, String tenant, String client, String scope, String secret, byte[] certificate) {
        Db2EntraAuthCredentials settings = model.createCredentials();
        settings.setTenantId(tenant);
        settings.setClientId(client);
        settings.setScope(scope);
        settings.setClientSecret(secret);
        settings.setSslCertificate(certificate == null ? null : Base64.getEncoder().encodeToString(certificate));
        model.saveCredentials(dataSource.getContainer(), configuration, settings);
        return model.loadCredentials(dataSource.getContainer(), configuration);
    }

    /**
     * A fresh Properties for each connect, so the result holds only what the model wrote this
     * time.
     */
    private Properties connect(DBAAuthModel<Db2EntraAuthCredentials> model, Db2EntraAuthCredentials credentials) throws DBException {
        Properties properties = new Properties();
        model.initAuthentication(() -> false, dataSource, credentials, configuration, properties);
        return properties;
    }

    private Properties connectDevice(String tenant, String client, String scope) throws DBException {
        return connect(deviceModel, settings(deviceModel, tenant, client, scope, null, null));
    }

    /**
     * Checks for an unexpired JWT and the DB2 token settings: type JWT and security mechanism 19.
     */
    private static void assertDriverProperties(Properties properties) {
        assertFalse(Db2EntraAuthUtils.isTokenExpired(properties.getProperty("accessToken")));
        assertEquals("JWT", properties.getProperty("accessTokenType"));
        assertEquals("19", properties.getProperty("securityMechanism"));
    }

    @Test
    void deviceCodeSignInReusesThenRefreshesToken() throws Exception {
        Db2EntraAuthCredentials credentials = settings(deviceModel, "tenant", "client", "scope", null, null);
        Properties first = connect(deviceModel, credentials);
        assertDriverProperties(first);
        assertEquals(first, connect(deviceModel, credentials));
        // Plants a token with exp 0, long past, in the configuration's access-token attribute. The
        // next connect must then give different properties through a refresh rather than a new
        // sign-in, since pagesOpened stays at 1.
        configuration.setRuntimeAttribute(Db2EntraAuthConstants.ATTR_ACCESS_TOKEN, jwt(0));
        Properties refreshed = connect(deviceModel, credentials);
        assertDriverProperties(refreshed);
        assertNotEquals(first, refreshed);
        assertEquals(1, pagesOpened);
    }

    @Test
    void deviceCodeFailures() {
        // A blank tenant, a null client and an empty scope are each rejected before any page
        // opens, as the count of 0 then shows.
        assertThrows(DBException.class, () -> connectDevice(" ", "client", "scope"));
        assertThrows(DBException.class, () -> connectDevice("tenant", null, "scope"));
        assertThrows(DBException.class, () -> connectDevice("tenant", "client", ""));
        assertEquals(0, pagesOpened);
        decline = true;
        DBException declined = assertThrows(DBException.class, () -> connectDevice("tenant", "client", "scope"));
        // The refusal reaches the caller as the cause of the DBException.
        assertTrue(declined.getCause().getMessage().contains("authorization_declined"));
        // A null service stands for headless mode.
        DBWorkbench.registerService(UIServiceAuth.class, null);
        DBException headless = assertThrows(DBException.class, () -> connectDevice("tenant", "client", "scope"));
        assertTrue(headless.getCause().getMessage().contains("headless"));
    }

    @Test
    void isTokenExpiredReadsExpClaim() {
        long now = System.currentTimeMillis() / 1000;
        assertFalse(Db2EntraAuthUtils.isTokenExpired(jwt(now + 60)));
        // An exp equal to now counts as expired because the check is now >= exp; a minute ahead
        // does not.
        assertTrue(Db2EntraAuthUtils.isTokenExpired(jwt(now)));
        // A one-part string and null both make the parsing throw, and any such failure reads as
        // expired.
        assertTrue(Db2EntraAuthUtils.isTokenExpired("not-a-token"));
        assertTrue(Db2EntraAuthUtils.isTokenExpired(null));
    }

    private static String jwt(long exp) {
        // Only the middle part matters to isTokenExpired: unpadded base64url of {"exp":exp}; the
        // other two parts are not checked.
        return "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"exp\":" + exp + "}").getBytes()) + ".signature";
    }

    @Test
    void webSignInWritesCertificateOnce() throws Exception {
        // Arbitrary bytes; the test checks only that they reach the written file unchanged.
        byte[] certificate = {48, -126, 1, 10, 2};
        Db2EntraAuthCredentials credentials = settings(webModel, "tenant", "client", "scope", "secret", certificate);
        Properties first = connect(webModel, credentials);
        assertDriverProperties(first);
        assertEquals("true", first.getProperty("sslConnection"));
        assertArrayEquals(certificate, Files.readAllBytes(Path.of(first.getProperty("sslCertLocation"))));
        // A second connect gives the same properties, including the same certificate path, with no
        // new sign-in page, so the file is written only once.
        assertEquals(first, connect(webModel, credentials));
        assertEquals(1, pagesOpened);
    }

    @Test
    void webSignInWithoutCertificateOrSecret() throws Exception {
        Properties properties = connect(webModel, settings(webModel, "tenant", "client", "scope", "secret", null));
        // Without a certificate, neither SSL property is set.
        assertFalse(properties.containsKey("sslCertLocation") || properties.containsKey("sslConnection"));
        // The token endpoint rejects an empty secret; its error code appears in the exception's
        // own message, unlike the device-code failures, which carry it in the cause.
        DBException error = assertThrows(DBException.class, () -> connect(webModel, settings(webModel, "tenant", "client", "scope", "", null)));
        assertTrue(error.getMessage().contains("invalid_client"));
    }
}
