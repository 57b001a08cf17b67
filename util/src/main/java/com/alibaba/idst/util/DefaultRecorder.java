/*
 * A single volatile thread reference serves as both the running flag and the ownership mark. start
 * sets it only when it is empty, stop clears it, and the loop keeps reading only while the
 * reference still names its own thread. A failed read ends the loop the same way, and the
 * microphone is stopped and released before the final callback.
 */
package com.alibaba.idst.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone on a thread of its own and hands each chunk
 * (100 ms) with its volume to the callback. stop() only asks the thread to end; onPost follows
 * once it has.
 */
public class DefaultRecorder {

    private final static String TAG = "AliSpeechSDK";
    private static final int SAMPLE_RATE = 16000;
    /**
     * 16000 / 10 * 2 = 3200 bytes, that is, 1600 two-byte samples.
     */
    private static final int CHUNK_SIZE = SAMPLE_RATE / 10 * 2;

    private RecorderCallbackWithStatus callback;
    private volatile Thread recordThread;

    public DefaultRecorder(RecorderCallbackWithStatus callback) {
        this.callback = callback;
    }

    public synchronized void start() {
        if (recordThread != null) {
            return;
        }
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "DefaultRecorder");
        recordThread.start();
    }

    public synchronized void stop() {
        // The thread is not interrupted; it exits once its current read returns and the identity
        // check fails.
        recordThread = null;
    }

    private void record() {
        // Leaves room for at least two chunks, 6400 bytes, or the platform minimum if that is
        // larger.
        int bufferSize = Math.max(CHUNK_SIZE * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        callback.onPre();
        audioRecord.startRecording();
        byte[] buffer = new byte[CHUNK_SIZE];
        while (recordThread == Thread.currentThread()) {
            int size = audioRecord.read(buffer, 0, buffer.length);
            if (size < 0) {
                Log.e(TAG, "Recording failed: " + size);
                synchronized (this) {
                    // Clears the field only if no newer thread has taken it since.
                    if (recordThread == Thread.currentThread()) {
                        recordThread = null;
                    }
                }
                break;
            }
            if (size > 0) {
                callback.onVoiceData(buffer, size);
                callback.onVoiceVolume(volume(buffer, size));
            }
        }
        audioRecord.stop();
        audioRecord.release();
        callback.onPost();
    }

    /**
     * Loudness of the chunk in decibels: 0 for silence, about 90 at full scale.
     */
    static int volume(byte[] data, int size) {
        double sum = 0;
        for (int i = 0; i + 1 < size; i += 2) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            sum += sample * sample;
        }
        // Math.max(1, ...) avoids dividing by zero when size is 0 or 1. A constant sample of 100
        // gives an rms of 100, and 20 * log10(101) is about 40.
        double rms = Math.sqrt(sum / Math.max(1, size / 2));
        return (int) (20 * Math.log10(1 + rms));
    }
}
