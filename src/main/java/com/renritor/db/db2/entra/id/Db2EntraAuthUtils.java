package com.renritor.db.db2.entra.id;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Db2EntraAuthUtils {

    private Db2EntraAuthUtils() {
        // Utility class
    }

    /**
     * Reads the JWT's exp claim (seconds since the epoch). The token is expired once now is at or
     * past exp; a token that cannot be read counts as expired.
     */
    public static boolean isTokenExpired(String accessToken) {
        try {
            // A null token, fewer than two dot-separated parts, bad Base64 or a missing exp all
            // throw here and so count as expired.
            String payload = new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]), StandardCharsets.UTF_8);
            long exp = JsonParser.parseString(payload).getAsJsonObject().get("exp").getAsLong();
            // exp is in seconds: exp 1700 expires at 1,700,000 ms.
            return System.currentTimeMillis() >= exp * 1000;
        } catch (RuntimeException e) {
            return true;
        }
    }
}
