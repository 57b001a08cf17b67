package com.alibaba.idst.util;

/**
 * Events of one transcription request. They run on the client's handler thread; messages are JSON.
 */
public interface SpeechTranscriberCallback {

    void onTranscriptionStarted(String message, int status);

    void onTranscriptionCompleted(String message, int status);

    void onTranscriptionResultChanged(String message, int status);

    void onSentenceBegin(String message, int status);

    void onSentenceEnd(String message, int status);

    void onTaskFailed(String message, int status);

    void onChannelClosed(String message, int status);
}
