/*
 * Stand-in for the speech SDK's native transcriber (SpeechTranscriber's native methods). Audio is
 * recognized by pocketsphinx on this machine with Debian's US English model instead of the cloud
 * service: 16 kHz 16-bit mono PCM, sentences found by its voice-activity detection. The decoder
 * takes a while to load, so it is made once per process and serves one started request at a time.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pocketsphinx.h>
#include "nls_stub.h"

#define MODEL_DIR "/usr/share/pocketsphinx/model/en-us"

typedef struct {
    nls_callback *callback;
    char *url, *appkey, *token, *format, *params, *vocabulary_id, *customization_id;
    int sample_rate, intermediate_result, inverse_text_normalization, punctuation_prediction,
        semantic_sentence_detection, max_sentence_silence;
    char task_id[33];
    int in_speech, sentence_index;
    long samples, sentence_begin;  /* audio received, and where the open sentence began */
    char *partial;                 /* the open sentence's words last reported */
} transcriber_request;

static pthread_mutex_t decoder_lock = PTHREAD_MUTEX_INITIALIZER;
static ps_decoder_t *decoder = NULL;
static transcriber_request *decoder_owner = NULL;

#define REQUEST(r) ((transcriber_request *) (intptr_t) (r))

static long millis(long samples) {
    return samples / 16;
}

static int report(JNIEnv *env, transcriber_request *request, const char *method, const char *name,
                  const char *result) {
    char payload[3072];
    snprintf(payload, sizeof payload, "\"index\":%d,\"time\":%ld,\"begin_time\":%ld",
             request->sentence_index, millis(request->samples), millis(request->sentence_begin));
    if (result != NULL) {
        strcat(payload, ",\"result\":");
        nls_json_string(payload, sizeof payload, result);
    }
    return nls_notify(env, request->callback, method, name, request->task_id, payload);
}

/* Ends the open utterance; reports its words when a sentence was heard. */
static int end_sentence(JNIEnv *env, transcriber_request *request) {
    ps_end_utt(decoder);
    free(request->partial);
    request->partial = NULL;
    if (!request->in_speech) return 0;
    request->in_speech = 0;
    const char *hyp = ps_get_hyp(decoder, NULL);
    return report(env, request, "onSentenceEnd", "SentenceEnd", hyp ? hyp : "");
}

JNIEXPORT jlong JNICALL
Java_com_alibaba_idst_util_SpeechTranscriber_createTranscriberCallback(JNIEnv *env, jclass cls, jobject callback) {
    return nls_callback_create(env, callback);
}

JNIEXPORT jlong JNICALL
Java_com_alibaba_idst_util_SpeechTranscriber_buildTranscriberRequest(JNIEnv *env, jclass cls, jlong callback) {
    transcriber_request *request = calloc(1, sizeof(transcriber_request));
    request->callback = (nls_callback *) (intptr_t) callback;
    request->sample_rate = 16000;
    nls_new_task_id(request->task_id);
    return (jlong) (intptr_t) request;
}

NLS_STRING_SETTER(SpeechTranscriber, transcriber_request, setUrl, url)
NLS_STRING_SETTER(SpeechTranscriber, transcriber_request, setAppKey, appkey)
NLS_STRING_SETTER(SpeechTranscriber, transcriber_request, setToken, token)
NLS_STRING_SETTER(SpeechTranscriber, transcriber_request, setFormat, format)
NLS_STRING_SETTER(SpeechTranscriber, transcriber_request, setParams, params)
NLS_STRING_SETTER(SpeechTranscriber, transcriber_request, setVocabularyId, vocabulary_id)
NLS_STRING_SETTER(SpeechTranscriber, transcriber_request, setCustomizationId, customization_id)
NLS_VALUE_SETTER(SpeechTranscriber, transcriber_request, setSampleRate, sample_rate, jint)
NLS_VALUE_SETTER(SpeechTranscriber, transcriber_request, setMaxSentenceSilence, max_sentence_silence, jint)
NLS_VALUE_SETTER(SpeechTranscriber, transcriber_request, setIntermediateResult, intermediate_result, jboolean)
NLS_VALUE_SETTER(SpeechTranscriber, transcriber_request, setInverseTextNormalization, inverse_text_normalization, jboolean)
NLS_VALUE_SETTER(SpeechTranscriber, transcriber_request, setPunctuationPrediction, punctuation_prediction, jboolean)
NLS_VALUE_SETTER(SpeechTranscriber, transcriber_request, setSemanticSentenceDetection, semantic_sentence_detection, jboolean)

/* Opens an utterance for the request; negative when it can't start. */
JNIEXPORT jint JNICALL
Java_com_alibaba_idst_util_SpeechTranscriber_start(JNIEnv *env, jobject self, jlong handle) {
    transcriber_request *request = REQUEST(handle);
    if (request == NULL) return -1;
    int checked = nls_check_start(request->appkey, request->token, request->format);
    if (checked != 0) return checked;
    if (request->sample_rate != 16000) return -4;
    pthread_mutex_lock(&decoder_lock);
    int result = 0;
    if (decoder == NULL) {
        cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE,
                                       "-hmm", MODEL_DIR "/en-us",
                                       "-lm", MODEL_DIR "/en-us.lm.bin",
                                       "-dict", MODEL_DIR "/cmudict-en-us.dict",
                                       "-logfn", "/dev/null", NULL);
        decoder = config ? ps_init(config) : NULL;
        if (decoder == NULL) result = -5;
    }
    if (result == 0 && decoder_owner != NULL) result = -6;
    if (result == 0 && ps_start_utt(decoder) < 0) result = -7;
    if (result == 0) decoder_owner = request;
    pthread_mutex_unlock(&decoder_lock);
    if (result == 0) {
        nls_notify(env, request->callback, "onTranscriptionStarted", "TranscriptionStarted",
                   request->task_id, NULL);
    }
    return result;
}

JNIEXPORT jint JNICALL
Java_com_alibaba_idst_util_SpeechTranscriber_sendAudio(JNIEnv *env, jobject self, jlong handle,
                                                      jbyteArray buffer, jint size) {
    transcriber_request *request = REQUEST(handle);
    if (request == NULL || request != decoder_owner) return -1;
    int samples = size / 2;
    int16 *data = malloc((size_t) samples * sizeof(int16) + 1);
    (*env)->GetByteArrayRegion(env, buffer, 0, samples * 2, (jbyte *) data);
    pthread_mutex_lock(&decoder_lock);
    int result = ps_process_raw(decoder, data, (size_t) samples, FALSE, FALSE) < 0 ? -1 : 0;
    free(data);
    request->samples += samples;
    int in_speech = ps_get_in_speech(decoder);
    if (result == 0 && in_speech && !request->in_speech) {
        request->in_speech = 1;
        request->sentence_index++;
        request->sentence_begin = request->samples;
        if (report(env, request, "onSentenceBegin", "SentenceBegin", NULL) < 0) result = 1;
    }
    if (result == 0 && in_speech && request->intermediate_result) {
        const char *hyp = ps_get_hyp(decoder, NULL);
        if (hyp != NULL && *hyp && (request->partial == NULL || strcmp(hyp, request->partial) != 0)) {
            free(request->partial);
            request->partial = strdup(hyp);
            if (report(env, request, "onTranscriptionResultChanged", "TranscriptionResultChanged",
                       hyp) < 0) result = 1;
        }
    }
    if (result == 0 && !in_speech && request->in_speech) {
        if (end_sentence(env, request) < 0) result = 1;
        if (ps_start_utt(decoder) < 0) result = -1;
    }
    pthread_mutex_unlock(&decoder_lock);
    return result < 0 ? -1 : 0;
}

/* Ends an open sentence, reports completion of a started request, and frees it. */
JNIEXPORT jint JNICALL
Java_com_alibaba_idst_util_SpeechTranscriber_stop(JNIEnv *env, jobject self, jlong handle) {
    transcriber_request *request = REQUEST(handle);
    if (request == NULL) return -1;
    pthread_mutex_lock(&decoder_lock);
    int started = request == decoder_owner;
    if (started) {
        decoder_owner = NULL;
        if (end_sentence(env, request) < 0) started = 0;
    }
    pthread_mutex_unlock(&decoder_lock);
    if (started) {
        nls_notify(env, request->callback, "onTranscriptionCompleted", "TranscriptionCompleted",
                   request->task_id, NULL);
    }
    free(request->url);
    free(request->appkey);
    free(request->token);
    free(request->format);
    free(request->params);
    free(request->vocabulary_id);
    free(request->customization_id);
    free(request->partial);
    free(request);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_alibaba_idst_util_SpeechTranscriber_releaseCallback(JNIEnv *env, jobject self, jlong callback) {
    nls_callback_release(env, callback);
}
