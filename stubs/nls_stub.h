/*
 * Stand-in for the speech SDK's native library, which talks to a cloud speech service that can't
 * be had here. It keeps each request's settings and does the work on this machine: synthesis with
 * espeak-ng (synthesizer.c), recognition with pocketsphinx (transcriber.c). Any non-empty appkey
 * and token are taken as signed in; no network is reached. Events go to the Java callbacks on the
 * thread that called the native method, as JSON messages shaped like NlsClient.messageTemplate.
 */
#ifndef NLS_STUB_H
#define NLS_STUB_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

#define NLS_STATUS_SUCCESS 20000000

/* The Java callback object of one request. */
typedef struct {
    jobject object;
} nls_callback;

jlong nls_callback_create(JNIEnv *env, jobject callback);
void nls_callback_release(JNIEnv *env, jlong callback);

/* Replaces *field with a copy of value (NULL for a null string). Returns 0, or -1 without a request. */
int nls_set_string(JNIEnv *env, void *request, char **field, jstring value);
int nls_is_blank(const char *text);
/* The sign-in stand-in and the format check of a start: 0, -2 without appkey or token, -3 unless pcm. */
int nls_check_start(const char *appkey, const char *token, const char *format);
void nls_new_task_id(char task_id[33]);

/*
 * Calls method(String message, int status) on the callback with a JSON message
 * {"header":{"name","status","status_text","task_id"},"payload":{...}}; payload may be NULL.
 * Returns -1 when the callback threw; the exception is left pending for the Java caller.
 */
int nls_notify(JNIEnv *env, nls_callback *callback, const char *method, const char *name,
               const char *task_id, const char *payload);

/* The setters of one request field, for the class's native methods. */
#define NLS_STRING_SETTER(class, type, java, field) \
    JNIEXPORT jint JNICALL Java_com_alibaba_idst_util_##class##_##java( \
            JNIEnv *env, jobject self, jlong request, jstring value) { \
        type *r = (type *) (intptr_t) request; \
        return r ? nls_set_string(env, r, &r->field, value) : -1; \
    }
#define NLS_VALUE_SETTER(class, type, java, field, value_type) \
    JNIEXPORT jint JNICALL Java_com_alibaba_idst_util_##class##_##java( \
            JNIEnv *env, jobject self, jlong request, value_type value) { \
        type *r = (type *) (intptr_t) request; \
        if (r == NULL) return -1; \
        r->field = value; \
        return 0; \
    }

/* Appends text to out as a JSON string literal, cut to fit size. */
void nls_json_string(char *out, size_t size, const char *text);

#endif
