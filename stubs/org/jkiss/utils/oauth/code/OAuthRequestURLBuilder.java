// Stand-in for the host application's API: only the members that this project calls.
package org.jkiss.utils.oauth.code;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

public final class OAuthRequestURLBuilder {
    /** URL-encoded k=v&amp;k=v; a null value is sent empty. */
    public static String buildURLParameters(Map<String, String> parameters) {
        return parameters.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }
}
