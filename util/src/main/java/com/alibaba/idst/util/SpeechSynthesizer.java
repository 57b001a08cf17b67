/*
 * Wraps a native text-to-speech request in a Java object. The constructor registers a native
 * callback and builds a request handle, and the setters pass options to that handle. start(),
 * stop() and cancel() post messages to a shared handler and do not call native code themselves.
 * The package-private startSync and stopSync make the native calls and move the status through
 * READY, STARTED, FAILED and STOPPED; stopSync also frees the native callback and zeroes the
 * handle. Native events reach the user's callback through an inner wrapper, which drops them once
 * cancel() has set a flag under this object's lock.
 */
package com.alibaba.idst.util;

import android.util.Log;

public class SpeechSynthesizer {
    /**
     * Status values read by start(), stop() and the sync methods; after the constructor sets
     * READY, only startSync and stopSync change the status.
     */
    static final int STATUS_INIT = 0;
    static final int STATUS_READY = 1;
    static final int STATUS_STARTING = 3;
    static final int STATUS_STARTED = 5;
    static final int STATUS_STOPPED = 9;
    static final int STATUS_FAILED = -1;

    /**
     * setSampleRate(String) accepts only these three strings and throws for anything else.
     */
    public final static String SAMPLE_RATE_24K = "24000";
    public final static String SAMPLE_RATE_16K = "16000";
    public final static String SAMPLE_RATE_8K = "8000";

    public final static String FORMAT_PCM = "pcm";
    public final static String FORMAT_MP3 = "mp3";

    public final static String VOICE_XIAOYUN = "xiaoyun";
    public final static String VOICE_XIAOGANG = "xiaogang";
    public final static String VOICE_XIAOWEI = "xiaowei";
    public final static String VOICE_AMEI = "amei";
    public final static String VOICE_XIAOXUE = "xiaoxue";

    public final static String VOICE_SIQI = "siqi";
    public final static String VOICE_SIJIA = "sijia";
    public final static String VOICE_SICHENG = "sicheng";
    public final static String VOICE_SIYUE = "siyue";
    public final static String VOICE_SITONG = "sitong";

    public final static String VOICE_RUOXI = "ruoxi";
    public final static String VOICE_XIAOMENG = "xiaomeng";
    public final static String VOICE_XIAOMEI = "xiaomei";
    public final static String VOICE_XIAOBEI = "xiaobei";
    public final static String VOICE_NINGER = "ninger";
    public final static String VOICE_YINA = "yina";

    public final static int METHOD_RUS  = 0;
    public final static int METHOD_NUS = 1;

    /**
     * stopSync sets this to 0 after the release, so any setter called afterwards passes 0 to
     * native code.
     */
    private long request = 0; // 存着该SpeechSynthesizer请求的指针
    private long _callback = 0; // 存着注册该SpeechSynthesizer的回调函数的指针，JNI层使用，Java层不要动
    /**
     * Defaults to 0, which is STATUS_INIT, until the constructor sets READY; the INIT checks in
     * start() and stop() guard that window.
     */
    private int status;
    private SpeechSynthesizerCallback userCallback;

    private NlsClient.MyHandler handler;
    private boolean started = false;
    /**
     * Only cancel() sets this; CancellableCallback reads it under the same lock to decide whether
     * to pass an event on.
     */
    private boolean cancelled = false;

    /**
     * The native callback is created first because buildSynthesizerRequest needs its pointer.
     * Native code is given only the CancellableCallback wrapper, not the user's callback, which is
     * what lets cancel() silence events.
     */
    SpeechSynthesizer(SpeechSynthesizerCallback callback, NlsClient.MyHandler handler) {
        this.status = STATUS_READY;
        this.handler = handler;

        long cb = createSynthesizerCallback(new CancellableCallback());
        this.request = buildSynthesizerRequest(cb);
        this._callback = cb;
        this.userCallback = callback;
    }

    public int setParams(String params) {
        return setParams(this.request, params);
    }

    //For end user
    public int start() {
        // Returns -1 only in the INIT case. Otherwise it returns 0 as soon as the message is
        // posted, so a failed native start is reported only through onTaskFailed from startSync.
        int result = 0;
        if(this.status == STATUS_INIT) {
            Log.e("AliSpeechSDK", "The status of synthesizer is INIT. Should not invoke start() before returning from constructor!");
            result = -1;
        }
        else{
            Log.d("AliSpeechSDK", "Send message of start()");
            // For start status changed
            handler.sendStart(this);
        }
        return result;
    }

    //For end user
    public int stop() {
        // Like start(), this returns 0 once the stop is posted; the native stop result comes later
        // from stopSync and is not passed back here.
        int result = 0;
        if(this.status == STATUS_INIT) {
            Log.e("AliSpeechSDK", "The status of synthesizer is INIT. Should not invoke stop() before returning from constructor!");
            result = -1;
        }
        else{
            Log.d("AliSpeechSDK", "Send message of stop()");
            // For stop status changed
            handler.sendStop(this);
        }
        return result;
    }
    //for inner (start status changed)
    int startSync() {
        // Only READY leads to a native start. A second start while STARTED falls to the last
        // branch and is ignored.
        int result = 0;
        if(this.status == STATUS_READY) {
            result = this.start(this.request);
            if(result == 0) {
                this.status = STATUS_STARTED;
                Log.d("AliSpeechSDK", "Status changed to started");
            }
            else{
                this.status = STATUS_FAILED;
                Log.e("AliSpeechSDK", "Status changed to failed");
                // Example: a native start that returns 3 sets the status to FAILED and reports the
                // reason "Failed to start recognizer:3" with code 10000001.
                int statusCode = 10000001;
                String reason = "Failed to start recognizer:" + result;
                String errorMessage = String.format(NlsClient.messageTemplate, statusCode, reason);
                this.userCallback.onTaskFailed(errorMessage, statusCode);
            }
        }
        else if(this.status == STATUS_STOPPED || this.status == STATUS_FAILED){
            //已经停止or失败则不能再下达命令
            int statusCode = 10000001;
            // result is still 0 in this branch, so the reason ends in ": 0" and startSync returns
            // 0 even though the start was refused.
            String reason = "The recognizer has been stopped or failed: " + result;
            String errorMessage = String.format(NlsClient.messageTemplate, statusCode, reason);
            this.userCallback.onTaskFailed(errorMessage, statusCode);
        }
        else
        {
            Log.i("AliSpeechSDK","Unexpected status for starting. Return directly.");
        }
        return result;
    }
    //for inner (stop status changed)
    int stopSync() {
        int result = 0;
        // STOPPED is left out, so a second stop never calls releaseCallback on the same pointer
        // again.
        if(this.status == STATUS_READY || this.status == STATUS_STARTED || this.status == STATUS_FAILED) {
            // 1、READY可以stop：在调用start命令前调用，该方法在调用stop命令前无影响
            // 2、STARTED可以stop：在start后，最后的sendAudio操作前或者sendAudio操作中
            // 3、FAILED可以stop: 失败后必须手动stop
            result = this.stop(this.request);

            // Once the status is STOPPED, a later startSync takes the stopped/failed branch and
            // reports an error instead of using the released handle.
            this.status = STATUS_STOPPED;
            // 开发者客户端指定stop后，client将释放JNI分配的内存空间
            this.releaseCallback(_callback);
            // 释放句柄
            this.request = 0;

            Log.d("AliSpeechSDK", "Status changed to stopped");
        }
        else
        {
            Log.i("AliSpeechSDK", "Unexpected status for stopping. Return directly.");
        }
        return result;
    }

    /**
     * Stops delivery at once: when this returns, the callback gets no more events, even if the
     * handler thread is still synthesizing. The request is then released as stop() does.
     */
    public void cancel() {
        // The flag is written under the monitor that every wrapper method holds, so any thread
        // that delivers the next event sees it.
        synchronized (this) {
            cancelled = true;
        }
        // The release follows the same stopSync path as stop(), so cancelling a request that is
        // already stopped only writes a log line.
        handler.sendStop(this);
    }

    /**
     * Hands the native events on to the user's callback until cancel() is called. Each event is
     * delivered under the request's lock, so cancel() waits for one that is under way.
     */
    private class CancellableCallback implements SpeechSynthesizerCallback {
        @Override
        public void onSynthesisStarted(String message, int status) {
            synchronized (SpeechSynthesizer.this) {
                // The user's callback runs while the lock is held, so a callback that blocks for a
                // long time also holds up cancel().
                if (!cancelled) userCallback.onSynthesisStarted(message, status);
            }
        }

        @Override
        public void onSynthesisCompleted(String message, int status) {
            synchronized (SpeechSynthesizer.this) {
                if (!cancelled) userCallback.onSynthesisCompleted(message, status);
            }
        }

        @Override
        public void onBinaryReceived(byte[] data, int status) {
            synchronized (SpeechSynthesizer.this) {
                if (!cancelled) userCallback.onBinaryReceived(data, status);
            }
        }

        @Override
        public void onTaskFailed(String message, int status) {
            synchronized (SpeechSynthesizer.this) {
                if (!cancelled) userCallback.onTaskFailed(message, status);
            }
        }

        @Override
        public void onChannelClosed(String message, int status) {
            synchronized (SpeechSynthesizer.this) {
                if (!cancelled) userCallback.onChannelClosed(message, status);
            }
        }
    }

    public int setToken(String token) {
        // Both null and "" throw. A token made only of spaces is accepted, because only isEmpty is
        // checked.
        if(token != null && !token.isEmpty()) {
            return setToken(this.request, token);
        }
        throw new IllegalArgumentException("Token is blank!");
    }

    /**
     * Returns the raw native handle, which is 0 after stopSync.
     */
    public long getRequest() {
        return request;
    }

    public int setUrl(String url) {
        return setUrl(this.request, url);
    }

    public int setAppkey(String appkey) {
        return setAppKey(this.request, appkey);
    }

    public int setSampleRate(String sampleRate) {
        // Example: "16000" sends 16000 to native code. "44100" or null throws
        // IllegalArgumentException, because equals on a constant never matches null.
        if (SAMPLE_RATE_16K.equals(sampleRate)) {
            return setSampleRate(this.request, 16000);
        } else if (SAMPLE_RATE_24K.equals(sampleRate)) {
            return setSampleRate(this.request, 24000);
        } else if (SAMPLE_RATE_8K.equals(sampleRate)) {
            return setSampleRate(this.request, 8000);
        } else {
            throw new IllegalArgumentException("Unsupported sample rate: " + sampleRate);
        }
    }

    public int setFormat(String format) {
        return setFormat(this.request, format);
    }

    public int setText(String text) {
        return setText(this.request, text);
    }

    public int setVoice(String voice) {
        return setVoice(this.request, voice);
    }

    /**
     * Volume, speech rate and pitch rate are passed on without any range check on the Java side.
     */
    public int setVolume(int volume) {
        return setVolume(this.request, volume);
    }

    public int setSpeechRate(int speechRate) {
        return setSpeechRate(this.request, speechRate);
    }

    public int setPitchRate(int pitchRate) {
        return setPitchRate(this.request, pitchRate);
    }

    public int setMethod(int method) {
        return setMethod(this.request, method);
    }

    // 把指针地址返回给java端
    private static native long createSynthesizerCallback(SpeechSynthesizerCallback callback);

    private native long buildSynthesizerRequest(long callback);

    private native int setUrl(long request, String url);

    private native int setAppKey(long request, String appkey);

    private native int setFormat(long request, String format);

    private native int setSampleRate(long request, int sampleRate);

    private native int setText(long request, String text);

    private native int setVoice(long request, String voice);

    private native int setVolume(long request, int volume);

    private native int setSpeechRate(long request, int speechRate);

    private native int setPitchRate(long request, int pitchRate);

    private native int setMethod(long request, int method);

    private native int setParams(long request, String params);

    private native int start(long request);

    private native int stop(long request);

    private native int setToken(long request, String token);

    /**
     * Called only from stopSync. _callback keeps the pointer afterwards, but the STOPPED status
     * stops it from being released a second time.
     */
    private native void releaseCallback(long callback);

}
