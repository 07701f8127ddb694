/*
 * Runs an OAuth device-code login. It posts the client id and scope to the device-code endpoint,
 * then shows the returned user code and verification URI in the platform's UIServiceAuth popup.
 * Next it polls the token endpoint until a token arrives, the monitor or popup cancels, an error
 * other than pending or slow_down comes back, or the code's lifetime runs out. The
 * CompletableFuture given to the popup links the two sides: it is completed on success and
 * completed exceptionally on interruption, token errors and expiry, and its cancellation stops the
 * polling.
 */
package com.renritor.db.db2.entra.id;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIServiceAuth;
import org.jkiss.utils.oauth.OAuthTokens;
import org.jkiss.utils.oauth.OAuthUtils;
import org.jkiss.utils.oauth.code.OAuthRequestURLBuilder;

public final class Db2EntraTokenService {
    /**
     * Used when the device-code response has no interval, and also as the step added on each
     * slow_down.
     */
    private static final int DEFAULT_POLLING_INTERVAL_SEC = 5;

    private Db2EntraTokenService() {
        // Not instantiable
    }

    public static OAuthTokens requestAccessTokenDeviceCode(
            @NotNull DBRProgressMonitor monitor,
            String deviceCodeEndpoint,
            String tokenEndpoint,
            String clientId,
            String scope,
            int timeoutSec
    ) throws DBException, IOException {
        Map<String, String> deviceCodeParams = new HashMap<>();
        deviceCodeParams.put("client_id", clientId);
        deviceCodeParams.put("scope", scope);

        String deviceCodeBody = OAuthRequestURLBuilder.buildURLParameters(deviceCodeParams);
        HttpResponse<String> deviceCodeResponse = OAuthUtils.executePostRequest(deviceCodeEndpoint, deviceCodeBody, timeoutSec);

        // A non-200 answer fails before any popup is shown, with the status and body in the
        // message.
        if (deviceCodeResponse.statusCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Failed to obtain device code. HTTP " + deviceCodeResponse.statusCode() + ": " + deviceCodeResponse.body());
        }

        JsonObject deviceCodeJson = JsonParser.parseString(deviceCodeResponse.body()).getAsJsonObject();
        String deviceCode = deviceCodeJson.get("device_code").getAsString();
        String userCode = deviceCodeJson.get("user_code").getAsString();
        String verificationUri = deviceCodeJson.get("verification_uri").getAsString();
        // Without expires_in the lifetime is 0, so endTime equals startTime, the loop never runs
        // and the method ends with "Device code expired" right away.
        int expiresIn = deviceCodeJson.has("expires_in") ? deviceCodeJson.get("expires_in").getAsInt() : 0;
        // The server's interval is used when present, otherwise 5 seconds between polls.
        int interval = deviceCodeJson.has("interval") ? deviceCodeJson.get("interval").getAsInt() : DEFAULT_POLLING_INTERVAL_SEC;

        UIServiceAuth uiServiceAuth = DBWorkbench.getService(UIServiceAuth.class);

        // Without a UI service no popup can be shown, so the flow stops before any polling.
        if (uiServiceAuth == null) {
            throw new DBException("UI service not found. Device code authentication is not possible in headless mode.");
        }

        CompletableFuture<Void> future = new CompletableFuture<>();
        // The loop checks future.isCancelled(), so cancelling this future from the popup side ends
        // the polling with a DBException.
        uiServiceAuth.showCodePopup(URI.create(verificationUri), userCode, future);

        long startTime = System.currentTimeMillis();
        // With expires_in 900, endTime is startTime plus 900000 ms; the deadline is checked only
        // at the top of the loop, so a request or sleep started just before it can run past it.
        long endTime = startTime + TimeUnit.SECONDS.toMillis(expiresIn);

        while (System.currentTimeMillis() < endTime) {
            // Checked only between polls, so a cancel can wait out one sleep of up to interval
            // seconds, which each slow_down raises by 5.
            if (monitor.isCanceled() || future.isCancelled()) {
                throw new DBException("Device code authentication canceled");
            }

            Map<String, String> tokenParams = new HashMap<>();
            tokenParams.put("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
            tokenParams.put("client_id", clientId);
            tokenParams.put("device_code", deviceCode);

            String tokenBody = OAuthRequestURLBuilder.buildURLParameters(tokenParams);
            HttpResponse<String> response = OAuthUtils.executePostRequest(tokenEndpoint, tokenBody, timeoutSec);

            // A 200 body without access_token is not accepted and continues to the error parsing
            // below.
            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                JsonObject jsonObject = JsonParser.parseString(response.body()).getAsJsonObject();
                if (jsonObject.has("access_token")) {
                    // The future is completed before the result is built, so the popup side learns
                    // the login succeeded.
                    future.complete(null);

                    String accessToken = jsonObject.get("access_token").getAsString();
                    // The refresh token is optional; null is returned when absent, and the
                    // caller's saveTokens stores that null.
                    String refreshToken = jsonObject.has("refresh_token") ? jsonObject.get("refresh_token").getAsString() : null;

                    return new OAuthTokens(accessToken, refreshToken);
                }
            }

            // Handle polling errors
            // Stays empty when the body is not JSON or has no error field, which leads to the
            // failure branch.
            String error = "";
            try {
                JsonObject errorJson = JsonParser.parseString(response.body()).getAsJsonObject();
                error = errorJson.has("error") ? errorJson.get("error").getAsString() : "";
            } catch (Exception ignored) {}

            // On authorization_pending the loop waits one interval, then rechecks the deadline and
            // cancellation before polling again.
            if (error.equals("authorization_pending")) {
                try {
                    TimeUnit.SECONDS.sleep(interval);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored for callers, and the future is failed with
                    // the same exception that is thrown.
                    Thread.currentThread().interrupt();
                    DBException interruptedException = new DBException("Interrupted while waiting for device code authorization", ie);
                    future.completeExceptionally(interruptedException);
                    throw interruptedException;
                }
            } else if (error.equals("slow_down")) {
                try {
                    // slow_down raises the interval by 5 seconds for this and every later wait.
                    interval += DEFAULT_POLLING_INTERVAL_SEC;
                    TimeUnit.SECONDS.sleep(interval);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    DBException interruptedException = new DBException("Interrupted while waiting for device code authorization", ie);
                    future.completeExceptionally(interruptedException);
                    throw interruptedException;
                }
            } else {
                // Any other outcome ends the flow with the raw response body in the message.
                IOException ioException = new IOException("Failed to obtain Entra ID token. Because " + response.body());
                future.completeExceptionally(ioException);
                throw ioException;
            }
        }

        // Reached only once the current time passes endTime; the future is failed with the same
        // exception that is thrown.
        DBException timeoutException = new DBException("Device code expired");
        future.completeExceptionally(timeoutException);
        throw timeoutException;
    }
}
