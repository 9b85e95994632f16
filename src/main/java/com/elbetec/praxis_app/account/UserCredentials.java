package com.elbetec.praxis_app.account;

/** The patient id and token of the account, and the id of this device (mobile) at the backend. */
public class UserCredentials {
    /**
     * Fields are final: to change credentials, build a new object and store it with
     * setCredentials.
     */
    private final String userId;
    private final String token;
    private final String mobileId;

    public UserCredentials(String userId, String token, String mobileId) {
        this.userId = userId;
        this.token = token;
        this.mobileId = mobileId;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getMobileId() {
        return mobileId;
    }
}
