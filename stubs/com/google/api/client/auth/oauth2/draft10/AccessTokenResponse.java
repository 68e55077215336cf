package com.google.api.client.auth.oauth2.draft10;

import java.io.Serializable;

/**
 * Stand-in for the OAuth 2 (draft 10) token response of the Google OAuth client: a plain token
 * holder that is Serializable, because Settings keeps it with Java serialization (the served class
 * is not Serializable).
 */
public class AccessTokenResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    public String accessToken;
    public Long expiresIn;
    public String refreshToken;
    public String scope;

    public AccessTokenResponse() {}

    public boolean isEmpty() {
        return accessToken == null && expiresIn == null && refreshToken == null && scope == null;
    }
}
