package com.alibaba.idst.util;

/**
 * The transcription events plus the recorded audio and its volume, which arrive on the recorder's
 * thread.
 */
public interface SpeechTranscriberWithRecorderCallback extends SpeechTranscriberCallback {

    void onVoiceData(byte[] data, int size);

    void onVoiceVolume(int volume);
}
