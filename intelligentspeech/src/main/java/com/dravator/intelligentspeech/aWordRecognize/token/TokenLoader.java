/*
 * Declares token loading whose result reaches the passed callback instead of a return value.
 */
package com.dravator.intelligentspeech.aWordRecognize.token;

public interface TokenLoader {
    void loadToken(TokenLoaderCallBack callBack);
}
