package com.dravator.intelligentspeech.token;

/**
 * Implemented by the app to fetch a token when no static one is set.
 */
public interface TokenLoader {
    /**
     * Returns nothing; the outcome reaches the caller only through the given callback.
     */
    void loadToken(TokenLoaderCallBack callBack);
}
