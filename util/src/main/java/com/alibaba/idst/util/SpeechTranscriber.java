/*
 * Drives a native real-time transcription request. The constructor registers the user's callback
 * with native code and builds a request handle, and the setters pass options to it. start(),
 * stop() and sendAudio() post messages to a shared handler. The package-private startSync,
 * sendAudioSync and stopSync make the native calls and move the status through READY, STARTED,
 * FAILED and STOPPED, and audio is sent only while STARTED. stopSync frees the native callback and
 * zeroes the handle, and a later start is then reported as a failure.
 */
package com.alibaba.idst.util;

import android.util.Log;

public class SpeechTranscriber
{
    static final int STATUS_INIT = 0;
    static final int STATUS_READY = 1;
    static final int STATUS_STARTING = 3;
    static final int STATUS_STARTED = 5;
    static final int STATUS_STOPPED = 9;
    static final int STATUS_FAILED = -1;
    private long request = 0; // 存着该SpeechTranscriber请求的指针
    private long _callback = 0; // 存着注册该SpeechTranscriber的回调函数的指针，JNI层使用，Java层不要动
    private int status;
    private SpeechTranscriberCallback userCallback;
    private NlsClient.MyHandler handler;

    /**
     * The user's callback is registered with native code directly, so events reach it unfiltered;
     * this class has no cancel step.
     */
    SpeechTranscriber(SpeechTranscriberCallback callback, NlsClient.MyHandler handler) {
        this.status = STATUS_READY;
        Log.d("AliSpeechSDK", "Status changed to ready");
        this.handler = handler;

        long cb = createTranscriberCallback(callback);
        this.request = buildTranscriberRequest(cb);
        this._callback = cb;
        this.userCallback = callback;
    }

    public int setParams(String params) {
        return setParams(this.request, params);
    }

    public int setToken(String token) {
        if(token != null && !token.isEmpty()) {
            return setToken(this.request, token);
        }
        throw new IllegalArgumentException("Token is blank!");
    }

    //For end user
    public int start() {
        // Returns -1 only when the status is still INIT; otherwise it returns 0 once the message
        // is posted.
        int result = 0;
        if(this.status == STATUS_INIT) {
            Log.e("AliSpeechSDK", "The status of transcriber is INIT. Should not invoke start() before returning from constructor!");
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
        int result = 0;
        if(this.status == STATUS_INIT) {
            Log.e("AliSpeechSDK", "The status of transcriber is INIT. Should not invoke stop() before returning from constructor!");
            result = -1;
        }
        else{
            Log.d("AliSpeechSDK", "Send message of stop()");
            // For stop status changed
            handler.sendStop(this);
        }
        return result;
    }

    //For end user
    public int sendAudio(byte[] buffer, int size) {
        // Returns 0 once the chunk is posted, and size is not checked against the buffer length. A
        // failed native send shows only later, as status FAILED in sendAudioSync.
        int result = 0;
        if(this.status == STATUS_INIT) {
            Log.e("AliSpeechSDK", "The status of transcriber is INIT. Should not invoke send() before returning from constructor!");
            result = -1;
        }
        else{
            Log.v("AliSpeechSDK", "Send message of audio data.");
            // Hand the audio data over to the handler thread
            handler.sendSendAudio(this, buffer, size);
        }
        return result;
    }


    //for inner (start status changed)
    int startSync() {
        // Same transitions as the synthesizer: only READY starts, and STOPPED or FAILED reports
        // code 10000001 to the callback.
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
                int statusCode = 10000001;
                String reason = "Failed to start recognizer:" + result;
                String errorMessage = String.format(NlsClient.messageTemplate, statusCode, reason);
                this.userCallback.onTaskFailed(errorMessage, statusCode);
            }
        }
        else if(this.status == STATUS_STOPPED || this.status == STATUS_FAILED){
            //已经停止or失败则不能再下达命令
            int statusCode = 10000001;
            // result is 0 here, so the reason ends in ": 0" and the method returns 0.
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
        // STOPPED is left out, so the native callback is never released twice.
        if(this.status == STATUS_READY || this.status == STATUS_STARTED || this.status == STATUS_FAILED) {
            // 1、READY可以stop：在调用start命令前调用，该方法在调用stop命令前无影响
            // 2、STARTED可以stop：在start后，最后的sendAudio操作前或者sendAudio操作中
            // 3、FAILED可以stop: 失败后必须手动stop
            result = this.stop(this.request);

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

    int sendAudioSync(byte[] buffer, int size) {
        int result = 0;
        // Chunks that arrive while READY, FAILED or STOPPED are dropped with only a log line, and
        // the method returns 0.
        if(this.status == STATUS_STARTED) {
            // for sendAudio
            result = this.sendAudio(
                    this.request,
                    buffer,
                    size
            );
            // Only exactly -1 marks the request FAILED. Any other nonzero result is returned but
            // leaves it STARTED, so later chunks are still sent.
            if(result == -1)
            {
                // -1 error
                this.status = STATUS_FAILED;
            }
        }
        else
        {
            Log.i("AliSpeechSDK","Unexpected status for sending. Return directly.");
        }
        return result;
    }

    public long getRequest() {
        return request;
    }

    public int setUrl(String url) {
        return setUrl(this.request, url);
    }

    public int setAppkey(String appkey) {
        return setAppKey(this.request, appkey);
    }

    /**
     * Unlike the synthesizer, any int is passed straight to native code.
     */
    public int setSampleRate(int sampleRate) {
        return setSampleRate(this.request, sampleRate);
    }

    public int setFormat(String format) {
        return setFormat(this.request, format);
    }

    public int setSemanticSentenceDetection(boolean enable) {
        return setSemanticSentenceDetection(this.request, enable);
    }

    public int enableIntermediateResult(boolean enable) {
        return setIntermediateResult(this.request, enable);
    }

    public int enableInverseTextNormalization(boolean enable) {
        return setInverseTextNormalization(this.request, enable);
    }

    public int enablePunctuationPrediction(boolean enable) {
        return setPunctuationPrediction(this.request, enable);
    }

    public int setMaxSentenceSilence(int maxSentenceSilence) {
        return setMaxSentenceSilence(this.request, maxSentenceSilence);
    }

    public int setVocabularyId(String vocabularyId) {
        return setVocabularyId(this.request, vocabularyId);
    }

    public int setCustomizationId(String customizationId) {
        return setCustomizationId(this.request, customizationId);
    }

    // 把指针地址返回给java端
    private static native long createTranscriberCallback(SpeechTranscriberCallback callback);

    private static native long buildTranscriberRequest(long callback);

    private native int setUrl(long request, String url);

    private native int setAppKey(long request, String appkey);

    private native int setFormat(long request, String format);

    private native int setIntermediateResult(long request, boolean enable);

    private native int setInverseTextNormalization(long request, boolean enable);

    private native int setPunctuationPrediction(long request, boolean enable);

    private native int setSemanticSentenceDetection(long request, boolean enable);

    private native int setMaxSentenceSilence(long request, int maxSentenceSilence);

    private native int setVocabularyId(long request, String vocabularyId);

    private native int setCustomizationId(long request, String customizationId);

    private native int setSampleRate(long request, int sampleRate);

    private native int setParams(long request, String params);

    private native int start(long request);

    private native int stop(long request);

    private native int setToken(long request, String token);

    private native int sendAudio(
            long request,
            byte[] buffer,
            int size
    );

    /**
     * Called only from stopSync, and then only when the status is not already STOPPED.
     */
    private native void releaseCallback(long callback);

}
