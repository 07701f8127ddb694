// Stand-in for the host application's API: only the members that this project calls.
package org.jkiss.utils.oauth;

public record OAuthTokens(String accessToken, String refreshToken) {
}
