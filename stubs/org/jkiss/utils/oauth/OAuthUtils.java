// Stand-in for the host application's API: only the members that this project calls.
package org.jkiss.utils.oauth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.jkiss.utils.oauth.code.OAuthRequestURLBuilder;

public final class OAuthUtils {
    public static HttpResponse<String> executePostRequest(String url, String formBody, int timeoutSec) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(timeoutSec))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formBody))
                .build();
        try {
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Request to " + url + " interrupted");
        }
    }

    public static OAuthTokens refreshAccessToken(String tokenEndpoint, String clientId, String refreshToken, String scope, int timeoutSec) throws IOException {
        String body = OAuthRequestURLBuilder.buildURLParameters(Map.of(
                "grant_type", "refresh_token", "client_id", clientId, "refresh_token", refreshToken, "scope", scope));
        HttpResponse<String> response = executePostRequest(tokenEndpoint, body, timeoutSec);
        if (response.statusCode() != 200) {
            throw new IOException("Failed to refresh access token. HTTP " + response.statusCode() + ": " + response.body());
        }
        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
        return new OAuthTokens(json.get("access_token").getAsString(),
                json.has("refresh_token") ? json.get("refresh_token").getAsString() : null);
    }
}
