/*
 * Carries the result of TokenLoader.loadToken: a token or a failure.
 */
package com.dravator.intelligentspeech.token;

public interface TokenLoaderCallBack {
    void onTokenLoadSuccess(Token token);

    void onTokenLoadError();
}
