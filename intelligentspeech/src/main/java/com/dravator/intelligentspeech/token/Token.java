package com.dravator.intelligentspeech.token;

/**
 * An appKey and an access token, as the app's TokenLoader hands them over.
 */
public class Token {

    private String appKey;

    private String token;

    public Token(String appKey, String token) {
        this.appKey = appKey;
        this.token = token;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getToken() {
        return token;
    }
}
