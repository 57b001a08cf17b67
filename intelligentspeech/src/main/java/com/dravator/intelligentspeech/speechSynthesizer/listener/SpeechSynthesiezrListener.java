package com.dravator.intelligentspeech.speechSynthesizer.listener;

import com.dravator.intelligentspeech.speechSynthesizer.SpeechEntity;

/**
 * Progress of SpeechSynthesizerManage. Most calls come from the SDK's or the player's thread.
 */
public interface SpeechSynthesiezrListener {

    /**
     * The first audio of an item has arrived.
     */
    void onSpeekStart(SpeechEntity entity);

    /**
     * An item has been played; entity is its last segment.
     */
    void onSpeekFinish(String content, SpeechEntity entity);

    /**
     * The last item has been played.
     */
    void onAllFinish();

    /**
     * A segment's audio has all been synthesized.
     */
    void onGetDataFinish();

    void onError(int status, String message);

    /**
     * The synthesizer could not be started.
     */
    void onInitError();

    /**
     * Playback was stopped by stop().
     */
    void onUserStop();
}
