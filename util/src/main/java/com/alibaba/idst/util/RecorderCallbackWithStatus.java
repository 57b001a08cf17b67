package com.alibaba.idst.util;

/**
 * What DefaultRecorder reports, all on its own thread: onPre before the first data, then data and
 * volume for each chunk, and onPost once recording has stopped.
 */
public interface RecorderCallbackWithStatus {

    void onVoiceData(byte[] data, int size);

    void onVoiceVolume(int volume);

    void onPre();

    void onPost();
}
