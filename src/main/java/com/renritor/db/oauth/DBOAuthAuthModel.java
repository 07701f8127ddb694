/*
 * Turns an OAuth authorization code into driver properties. initAuthentication reuses the cached
 * access token when isAccessTokenValid accepts it. Otherwise signIn starts a one-shot HTTP
 * listener, asks the UI service to open the provider's page with that listener as redirect target,
 * polls until the redirect arrives, checks its state and exchanges the code at getTokenUrl.
 * Subclasses supply both endpoints and write the properties. The token cache lives in the
 * credentials object, so it lasts as long as that object.
 */
package com.renritor.db.oauth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIServiceAuth;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.oauth.OAuthTokens;
import org.jkiss.utils.oauth.OAuthUtils;
import org.jkiss.utils.oauth.code.OAuthRequestURLBuilder;

/**
 * OAuth authorization-code sign-in for a client with a secret; the sign-in page redirects the code
 * to a listener on a free loopback port.
 */
public abstract class DBOAuthAuthModel<CREDENTIALS extends DBOAuthCredentials> implements DBAAuthModel<CREDENTIALS> {
    /**
     * Passed to executePostRequest as the timeout of the token request.
     */
    private static final int REQUEST_TIMEOUT_SEC = 120;
    /**
     * Upper bound on waiting for the redirect: 300 s, so the loop gives up 300000 ms after the
     * page was shown.
     */
    private static final long SIGN_IN_TIMEOUT_SEC = 300;

    protected abstract String getTokenUrl(DBPConnectionConfiguration connectionInfo, CREDENTIALS credentials);

    protected abstract String getAuthUrl(DBPConnectionConfiguration connectionInfo, CREDENTIALS credentials);

    protected abstract Properties setConnectionProperties(DBPConnectionConfiguration connectionInfo, CREDENTIALS credentials, Properties connectionProperties, OAuthTokens response);

    /**
     * The default accepts any non-empty token and does no expiry check; a subclass can override it
     * to force a new sign-in, for instance with Db2EntraAuthUtils.isTokenExpired.
     */
    protected boolean isAccessTokenValid(String accessToken) {
        return CommonUtils.isNotEmpty(accessToken);
    }

    @Override
    public Object initAuthentication(
            @NotNull DBRProgressMonitor monitor,
            @NotNull DBPDataSource dataSource,
            @NotNull CREDENTIALS credentials,
            @Nullable DBPConnectionConfiguration connectionInfo,
            @NotNull Properties connectionProperties
    ) throws DBException {
        String cachedToken = credentials.getCachedAccessToken();
        // A reused token comes with no refresh token, so setConnectionProperties sees null there
        // unless a sign-in has just happened.
        OAuthTokens tokens = isAccessTokenValid(cachedToken)
                ? new OAuthTokens(cachedToken, null)
                : signIn(monitor, connectionInfo, credentials);
        // Reached only on success; a failed sign-in throws first and leaves the old cached value
        // in place.
        credentials.setCachedAccessToken(tokens.accessToken());
        // The returned Properties is not used here, so an implementation has to write into
        // connectionProperties itself.
        setConnectionProperties(connectionInfo, credentials, connectionProperties, tokens);
        return credentials;
    }

    private OAuthTokens signIn(DBRProgressMonitor monitor, DBPConnectionConfiguration connectionInfo, CREDENTIALS credentials) throws DBException {
        UIServiceAuth uiServiceAuth = DBWorkbench.getService(UIServiceAuth.class);
        if (uiServiceAuth == null) {
            throw new DBException("UI service not found. Web sign-in is not possible in headless mode.");
        }
        // A fresh random value for each attempt; it is checked against the redirect, so a redirect
        // meant for another attempt is rejected.
        String state = UUID.randomUUID().toString();
        // Completed on the listener's thread and polled by the calling thread below.
        CompletableFuture<Map<String, String>> redirect = new CompletableFuture<>();
        HttpServer listener = null;
        try {
            // Port 0 lets the system choose a free port, and binding to the loopback address keeps
            // other interfaces out; a backlog of 0 means the system default.
            listener = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            listener.createContext("/", exchange -> {
                Map<String, String> params = new HashMap<>();
                // Splits the raw query into pairs and decodes only the values: code=a%2Fb&state=x
                // gives code=a/b and state=x. A pair without = gets an empty value. A request with
                // no query gives the single key null, which fails the state check.
                for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
                }
                // Only the first redirect counts, because complete on a finished future changes
                // nothing; later requests still get the page.
                redirect.complete(params);
                byte[] page = "Sign-in finished.".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            listener.start();
            // The same string has to be sent again in the token request, because the provider
            // compares the two.
            String redirectUri = "http://localhost:" + listener.getAddress().getPort() + "/";
            // Appends ? directly, so getAuthUrl must return a URL with no query of its own.
            uiServiceAuth.showSignInPage(URI.create(getAuthUrl(connectionInfo, credentials) + "?" + form("client_id", credentials.getClientId(),
                    "response_type", "code", "redirect_uri", redirectUri, "scope", credentials.getScope(), "state", state)));

            long endTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(SIGN_IN_TIMEOUT_SEC);
            // Checks cancellation and the deadline every 100 ms, so a cancel takes effect within
            // about that time.
            while (!redirect.isDone()) {
                if (monitor.isCanceled()) {
                    throw new DBException("Sign-in canceled");
                }
                if (System.currentTimeMillis() >= endTime) {
                    throw new DBException("No sign-in within " + SIGN_IN_TIMEOUT_SEC + " seconds");
                }
                Thread.sleep(100);
            }
            // The loop exits only once the future is done, so join does not block.
            Map<String, String> params = redirect.join();
            // A redirect that carries an error and no code, or a foreign state, ends here with all
            // its parameters in the message.
            if (!state.equals(params.get("state")) || !params.containsKey("code")) {
                throw new DBException("Sign-in failed: " + params);
            }

            // Exchanges the code, sending the client secret and the same redirect URI.
            HttpResponse<String> response = OAuthUtils.executePostRequest(getTokenUrl(connectionInfo, credentials), form("grant_type", "authorization_code",
                    "code", params.get("code"), "redirect_uri", redirectUri, "client_id", credentials.getClientId(),
                    "client_secret", credentials.getClientSecret(), "scope", credentials.getScope()), REQUEST_TIMEOUT_SEC);
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new DBException("Sign-in failed. HTTP " + response.statusCode() + ": " + response.body());
            }
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // The refresh token is optional in the reply and becomes null when absent.
            return new OAuthTokens(json.get("access_token").getAsString(),
                    json.has("refresh_token") ? json.get("refresh_token").getAsString() : null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new DBException("Interrupted while waiting for sign-in", e);
        } catch (IOException e) {
            throw new DBException("Error obtaining access token", e);
        } finally {
            // Stops the listener on every exit path, including timeout, cancel and errors; stop(0)
            // does not wait for open exchanges.
            if (listener != null) {
                listener.stop(0);
            }
        }
    }

    /**
     * Reads the arguments as key, value pairs in order, and LinkedHashMap keeps that order in the
     * output; a repeated key keeps its first position but takes the last value.
     */
    private static String form(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return OAuthRequestURLBuilder.buildURLParameters(params);
    }
}
