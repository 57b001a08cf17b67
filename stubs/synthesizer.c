/*
 * Stand-in for the speech SDK's native synthesizer (SpeechSynthesizer's native methods). The text
 * is spoken by espeak-ng on this machine instead of the cloud service: a Mandarin voice for text
 * with Chinese characters, an English one otherwise, resampled to the request's sample rate and
 * handed to onBinaryReceived as 16-bit mono PCM in chunks. Only the pcm format is made.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <espeak-ng/speak_lib.h>
#include "nls_stub.h"

typedef struct {
    nls_callback *callback;
    char *url, *appkey, *token, *format, *text, *voice, *params;
    int sample_rate, volume, speech_rate, pitch_rate, method;
    char task_id[33];
} synthesizer_request;

/* One synthesis at a time: espeak-ng keeps global state. */
static pthread_mutex_t espeak_lock = PTHREAD_MUTEX_INITIALIZER;
static int espeak_rate = 0;

/* State of one synthesis while espeak-ng hands over its samples. */
typedef struct {
    JNIEnv *env;
    synthesizer_request *request;
    jmethodID on_binary;
    double step, next;  /* output step and next output time, in input samples */
    long base;          /* index of the chunk's first input sample */
    short last;         /* the sample before it */
} synthesis;

#define REQUEST(r) ((synthesizer_request *) (intptr_t) (r))

static int clamp(int value, int low, int high) {
    return value < low ? low : value > high ? high : value;
}

/* Linear resampling from espeak-ng's rate to the request's, carried over from chunk to chunk. */
static int on_samples(short *wav, int count, espeak_EVENT *events) {
    synthesis *run = events->user_data;
    if (wav == NULL || count <= 0) return 0;
    JNIEnv *env = run->env;
    short *out = malloc(((size_t) (count / run->step) + 2) * sizeof(short));
    int n = 0;
    for (;;) {
        long i = (long) run->next;
        if (i + 1 > run->base + count - 1) break;
        double a = i < run->base ? run->last : wav[i - run->base];
        double b = wav[i + 1 - run->base];
        out[n++] = (short) (a + (b - a) * (run->next - i));
        run->next += run->step;
    }
    run->last = wav[count - 1];
    run->base += count;
    int abort = 0;
    if (n > 0) {
        jbyteArray data = (*env)->NewByteArray(env, n * 2);
        unsigned char *bytes = malloc((size_t) n * 2);
        for (int k = 0; k < n; k++) {
            bytes[2 * k] = (unsigned char) (out[k] & 0xff);
            bytes[2 * k + 1] = (unsigned char) ((out[k] >> 8) & 0xff);
        }
        (*env)->SetByteArrayRegion(env, data, 0, n * 2, (jbyte *) bytes);
        free(bytes);
        (*env)->CallVoidMethod(env, run->request->callback->object, run->on_binary, data,
                               (jint) NLS_STATUS_SUCCESS);
        (*env)->DeleteLocalRef(env, data);
        abort = (*env)->ExceptionCheck(env);
    }
    free(out);
    return abort;
}

/* True when the UTF-8 text holds a CJK ideograph. */
static int has_chinese(const char *text) {
    const unsigned char *p = (const unsigned char *) text;
    while (*p) {
        if ((p[0] & 0xf0) == 0xe0 && p[1] && p[2]) {
            int code = ((p[0] & 0x0f) << 12) | ((p[1] & 0x3f) << 6) | (p[2] & 0x3f);
            if ((code >= 0x3400 && code <= 0x9fff) || (code >= 0xf900 && code <= 0xfaff)) return 1;
            p += 3;
        } else {
            p++;
        }
    }
    return 0;
}

static int synthesize(JNIEnv *env, synthesizer_request *request) {
    if (espeak_rate <= 0) {
        espeak_rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, espeakINITIALIZE_DONT_EXIT);
        if (espeak_rate <= 0) return -5;
        espeak_SetSynthCallback(on_samples);
    }
    if (espeak_SetVoiceByName(has_chinese(request->text) ? "cmn" : "en-us") != EE_OK) return -6;
    /* speech and pitch rate -500..500 around 0, volume 0..100 around 50, onto espeak-ng's ranges */
    int rate = request->speech_rate >= 0 ? 175 + request->speech_rate * 275 / 500
                                         : 175 + request->speech_rate * 95 / 500;
    espeak_SetParameter(espeakRATE, clamp(rate, 80, 450), 0);
    espeak_SetParameter(espeakPITCH, clamp(50 + request->pitch_rate / 10, 0, 100), 0);
    espeak_SetParameter(espeakVOLUME, clamp(request->volume * 2, 0, 200), 0);

    jclass cls = (*env)->GetObjectClass(env, request->callback->object);
    synthesis run = {env, request, (*env)->GetMethodID(env, cls, "onBinaryReceived", "([BI)V"),
                     (double) espeak_rate / request->sample_rate, 0, 0, 0};
    (*env)->DeleteLocalRef(env, cls);
    if (nls_notify(env, request->callback, "onSynthesisStarted", "SynthesisStarted",
                   request->task_id, NULL) < 0) return 0;
    espeak_ERROR error = espeak_Synth(request->text, strlen(request->text) + 1, 0, POS_CHARACTER, 0,
                                      espeakCHARS_UTF8, NULL, &run);
    espeak_Synchronize();
    if ((*env)->ExceptionCheck(env)) return 0;
    if (error != EE_OK) return -7;
    nls_notify(env, request->callback, "onSynthesisCompleted", "SynthesisCompleted",
               request->task_id, NULL);
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_alibaba_idst_util_SpeechSynthesizer_createSynthesizerCallback(JNIEnv *env, jclass cls, jobject callback) {
    return nls_callback_create(env, callback);
}

JNIEXPORT jlong JNICALL
Java_com_alibaba_idst_util_SpeechSynthesizer_buildSynthesizerRequest(JNIEnv *env, jobject self, jlong callback) {
    synthesizer_request *request = calloc(1, sizeof(synthesizer_request));
    request->callback = (nls_callback *) (intptr_t) callback;
    request->sample_rate = 16000;
    request->volume = 50;
    nls_new_task_id(request->task_id);
    return (jlong) (intptr_t) request;
}

NLS_STRING_SETTER(SpeechSynthesizer, synthesizer_request, setUrl, url)
NLS_STRING_SETTER(SpeechSynthesizer, synthesizer_request, setAppKey, appkey)
NLS_STRING_SETTER(SpeechSynthesizer, synthesizer_request, setToken, token)
NLS_STRING_SETTER(SpeechSynthesizer, synthesizer_request, setFormat, format)
NLS_STRING_SETTER(SpeechSynthesizer, synthesizer_request, setText, text)
NLS_STRING_SETTER(SpeechSynthesizer, synthesizer_request, setVoice, voice)
NLS_STRING_SETTER(SpeechSynthesizer, synthesizer_request, setParams, params)
NLS_VALUE_SETTER(SpeechSynthesizer, synthesizer_request, setSampleRate, sample_rate, jint)
NLS_VALUE_SETTER(SpeechSynthesizer, synthesizer_request, setVolume, volume, jint)
NLS_VALUE_SETTER(SpeechSynthesizer, synthesizer_request, setSpeechRate, speech_rate, jint)
NLS_VALUE_SETTER(SpeechSynthesizer, synthesizer_request, setPitchRate, pitch_rate, jint)
NLS_VALUE_SETTER(SpeechSynthesizer, synthesizer_request, setMethod, method, jint)

/* 0 once the text is spoken; negative when the request can't start. */
JNIEXPORT jint JNICALL
Java_com_alibaba_idst_util_SpeechSynthesizer_start(JNIEnv *env, jobject self, jlong handle) {
    synthesizer_request *request = REQUEST(handle);
    if (request == NULL) return -1;
    int checked = nls_check_start(request->appkey, request->token, request->format);
    if (checked != 0) return checked;
    if (nls_is_blank(request->text)) return -4;
    pthread_mutex_lock(&espeak_lock);
    int result = synthesize(env, request);
    pthread_mutex_unlock(&espeak_lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_alibaba_idst_util_SpeechSynthesizer_stop(JNIEnv *env, jobject self, jlong handle) {
    synthesizer_request *request = REQUEST(handle);
    if (request == NULL) return -1;
    free(request->url);
    free(request->appkey);
    free(request->token);
    free(request->format);
    free(request->text);
    free(request->voice);
    free(request->params);
    free(request);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_alibaba_idst_util_SpeechSynthesizer_releaseCallback(JNIEnv *env, jobject self, jlong callback) {
    nls_callback_release(env, callback);
}
