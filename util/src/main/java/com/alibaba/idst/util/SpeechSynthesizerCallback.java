package com.alibaba.idst.util;

/**
 * Events of one synthesis request. They run on the client's handler thread; messages are JSON.
 */
public interface SpeechSynthesizerCallback {

    void onSynthesisStarted(String message, int status);

    void onSynthesisCompleted(String message, int status);

    /**
     * A chunk of the synthesized audio: 16-bit mono PCM at the request's sample rate.
     */
    void onBinaryReceived(byte[] data, int status);

    void onTaskFailed(String message, int status);

    void onChannelClosed(String message, int status);
}
