package com.alibaba.idst.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Entry point of the SDK. Loads the native library, creates the requests, and owns the handler
 * thread on which every request's native calls run, one after another.
 */
public class NlsClient {

    static {
        System.loadLibrary("nlsstub");
    }

    /**
     * JSON message for errors raised on the Java side; formatted with the status code and reason.
     */
    static final String messageTemplate = "{\"header\":{\"status\":%d,\"status_text\":\"%s\"}}";

    private HandlerThread handlerThread;
    private MyHandler handler;

    public NlsClient() {
        handlerThread = new HandlerThread("AliSpeechSDK");
        handlerThread.start();
        handler = new MyHandler(handlerThread.getLooper());
    }

    public SpeechSynthesizer createSynthesizerRequest(SpeechSynthesizerCallback callback) {
        return new SpeechSynthesizer(callback, handler);
    }

    public SpeechTranscriber createTranscriberRequest(SpeechTranscriberCallback callback) {
        return new SpeechTranscriber(callback, handler);
    }

    public SpeechTranscriberWithRecorder createTranscriberWithRecorder(SpeechTranscriberWithRecorderCallback callback) {
        SpeechTranscriberWithRecorder transcriber = new SpeechTranscriberWithRecorder(this);
        transcriber.setUserCallback(callback);
        return transcriber;
    }

    /**
     * Ends the handler thread once the messages already posted have run.
     */
    public void release() {
        handlerThread.quitSafely();
    }

    /**
     * Runs the requests' *Sync methods on the client's thread, in the order they were posted.
     */
    static class MyHandler extends Handler {

        MyHandler(Looper looper) {
            super(looper);
        }

        void sendStart(final SpeechSynthesizer synthesizer) {
            post(new Runnable() {
                @Override
                public void run() {
                    synthesizer.startSync();
                }
            });
        }

        void sendStop(final SpeechSynthesizer synthesizer) {
            post(new Runnable() {
                @Override
                public void run() {
                    synthesizer.stopSync();
                }
            });
        }

        void sendStart(final SpeechTranscriber transcriber) {
            post(new Runnable() {
                @Override
                public void run() {
                    transcriber.startSync();
                }
            });
        }

        void sendStop(final SpeechTranscriber transcriber) {
            post(new Runnable() {
                @Override
                public void run() {
                    transcriber.stopSync();
                }
            });
        }

        /**
         * The buffer is copied, so the caller may reuse it at once.
         */
        void sendSendAudio(final SpeechTranscriber transcriber, byte[] buffer, final int size) {
            final byte[] data = java.util.Arrays.copyOf(buffer, size);
            post(new Runnable() {
                @Override
                public void run() {
                    transcriber.sendAudioSync(data, size);
                }
            });
        }
    }
}
