/*
 * Callback for a token load: success carries the token string, while error carries no details.
 */
package com.dravator.intelligentspeech.aWordRecognize.token;

public interface TokenLoaderCallBack {
    void onTokenLoadSuccess(String token);
    void onTokenLoadError();
}
