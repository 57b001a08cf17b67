/*
 * Pairs a DefaultRecorder with a SpeechTranscriber so that captured audio is transcribed while it
 * is recorded. Options set on this object are only stored in a TranscriberParameters. onPre builds
 * a new transcriber from the client, applies the stored values and starts it; onVoiceData sends
 * each chunk to it and then to the user; onPost stops it. Transcriber events go on to the user
 * callback, and completion or failure also stops the recorder.
 */
package com.alibaba.idst.util;

import android.util.Log;

public class SpeechTranscriberWithRecorder implements RecorderCallbackWithStatus, SpeechTranscriberCallback {

    private final static String TAG = "AliSpeechSDK";
    /**
     * Null until onPre runs, and replaced on each onPre, so options changed later apply only to
     * the next recording.
     */
    private SpeechTranscriber transcriber;
    private SpeechTranscriberWithRecorderCallback userCallback;
    private NlsClient client;
    private DefaultRecorder recorder;
    private TranscriberParameters parameters;
    private String url;
    SpeechTranscriberWithRecorder(NlsClient client) {
        this.client = client;
        // The recorder reports back through this object's RecorderCallbackWithStatus methods.
        this.recorder = new DefaultRecorder(this);
        this.parameters = new TranscriberParameters();
    }

    /**
     * Always returns 0, which does not tell whether recording or transcription began.
     */
    public int start() {
        recorder.start();
        return 0; //dummy
    }

    public int stop() {
        recorder.stop();
        return 0; //dummy
    }

    @Override
    public void onVoiceData(byte[] data, int size) {
        // Send data
        int result = this.transcriber.sendAudio(data, size);
        // A negative result means the transcriber was still INIT. The exception keeps the chunk
        // from reaching userCallback. Native send failures do not show up here, because sendAudio
        // only posts the chunk.
        if(result <0) {
            throw new IllegalStateException("Send audio failed.");

        }
        // Then forward to the user callback
        userCallback.onVoiceData(data, size);
    }
    @Override
    public void onVoiceVolume(int volume) {
        userCallback.onVoiceVolume(volume);
    }

    /** Creates and configures the transcriber from the stored parameters, then starts it. */
    @Override
    public void onPre() {
        Log.d(TAG, "Transcriber with recorder starting...");
        // Passing this object as the callback makes transcriber events come back through the
        // methods below. Calling onVoiceData before onPre would find transcriber null.
        transcriber = client.createTranscriberRequest(this);
        if(this.url != null) {
            transcriber.setUrl(url);
        }
        // setToken throws IllegalArgumentException if the stored token is null or empty, so onPre
        // then fails before the request is started.
        transcriber.setToken(parameters.getToken());
        transcriber.setAppkey(parameters.getAppkey());
        // Each optional value is applied only when it is non-null, so unset options are never sent
        // to the transcriber.
        if(parameters.getIntermediateResult()!=null) {
            transcriber.enableIntermediateResult(parameters.getIntermediateResult());
        }
        if(parameters.getInverseTextNormalization()!=null) {
            transcriber.enableInverseTextNormalization(parameters.getInverseTextNormalization());
        }
        if(parameters.getPunctuationPrediction()!=null) {
            transcriber.enablePunctuationPrediction(parameters.getPunctuationPrediction());
        }
        if(parameters.getSemanticSentenceDetection()!=null){
            transcriber.setSemanticSentenceDetection(parameters.getSemanticSentenceDetection());
        }
        if(parameters.getMaxSentenceSilence() != null) {
            transcriber.setMaxSentenceSilence(parameters.getMaxSentenceSilence());
        }
        if(parameters.getVocabularyId()!=null) {
            transcriber.setVocabularyId(parameters.getVocabularyId());
        }
        if (parameters.getCustomizationId() != null) {
            transcriber.setCustomizationId(parameters.getCustomizationId());
        }
        if(parameters.getParams()!=null){
            transcriber.setParams(parameters.getParams());
        }
        // The result is ignored; it is 0 except in the INIT case.
        this.transcriber.start();
        Log.d(TAG, "Transcriber with recorder started!");
    }

    @Override
    public void onPost() {
        // Posts a stop, which releases this native request; the next onPre builds a new
        // transcriber.
        this.transcriber.stop();
    }


    /**
     * Must be set before start(), because every forwarding method calls it without a null check.
     */
    public void setUserCallback(SpeechTranscriberWithRecorderCallback callback) {
        this.userCallback = callback;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Stored only; onPre applies it to the transcriber, and only when it is non-null.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setToken(String token) {
        parameters.setToken(token);
    }

    public void setAppkey(String appkey) {
        parameters.setAppkey(appkey);
    }

    public void setParams(String params) {
        parameters.setParams(params);
    }

    public void enableIntermediateResult(boolean enable) {
        parameters.setIntermediateResult(enable);
    }

    public void enableInverseTextNormalization(boolean enable) {
        parameters.setInverseTextNormalization(enable);
    }

    public void enablePunctuationPrediction(boolean enable) {
        parameters.setPunctuationPrediction(enable);
    }

    public void setSemanticSentenceDetection(boolean enable) {
        parameters.setSemanticSentenceDetection(enable);
    }

    public void setMaxSentenceSilence(int maxSentenceSilence) {
        parameters.setMaxSentenceSilence(maxSentenceSilence);
    }

    public void setVocabularyId(String vocabularyId) {
        parameters.setVocabularyId(vocabularyId);
    }

    public void setCustomizationId(String customizationId) {
        parameters.setCustomizationId(customizationId);
    }


    @Override
    public void onTranscriptionStarted(String message, int status) {
        userCallback.onTranscriptionStarted(message, status);
    }

    @Override
    public void onTranscriptionCompleted(String message,  int status) {
        // Stops capturing audio once transcription completes, before the event is passed to the
        // user.
        recorder.stop();
        userCallback.onTranscriptionCompleted(message, status);
    }

    @Override
    public void onTranscriptionResultChanged(String message, int status) {
        userCallback.onTranscriptionResultChanged(message, status);
    }

    @Override
    public void onSentenceBegin(String message, int status) {
        userCallback.onSentenceBegin(message, status);
    }

    @Override
    public void onSentenceEnd(String message, int status) {
        userCallback.onSentenceEnd(message, status);
    }

    @Override
    public void onTaskFailed(String message, int status) {
        // A failure also stops the recorder, so no more chunks go to a transcriber that has
        // failed.
        recorder.stop();
        userCallback.onTaskFailed(message, status);
    }

    @Override
    public void onChannelClosed(String message, int status) {
        userCallback.onChannelClosed(message, status);
    }
}
