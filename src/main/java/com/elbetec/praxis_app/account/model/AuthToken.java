package com.elbetec.praxis_app.account.model;

/**
 * The OAuth token of the backend: created_at is in epoch seconds and expires_in in seconds.
 */
public class AuthToken {
    public String accessToken;
    public String refreshToken;
    public String tokenType;
    public int expireIn;
    public long createdAt;

    public boolean isExpired() {
        // Seconds compared with seconds: created at 1000 with 3600 to live is expired from 4600
        // on.
        return System.currentTimeMillis() / 1000 >= createdAt + expireIn;
    }
}
