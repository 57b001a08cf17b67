/*
 * Stand-in for the speech SDK's native library: the parts shared by the synthesizer and the
 * transcriber (callback handles, settings, JSON messages). See nls_stub.h.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include "nls_stub.h"

jlong nls_callback_create(JNIEnv *env, jobject callback) {
    nls_callback *cb = calloc(1, sizeof(nls_callback));
    cb->object = (*env)->NewGlobalRef(env, callback);
    return (jlong) (intptr_t) cb;
}

void nls_callback_release(JNIEnv *env, jlong callback) {
    nls_callback *cb = (nls_callback *) (intptr_t) callback;
    if (cb == NULL) return;
    (*env)->DeleteGlobalRef(env, cb->object);
    free(cb);
}

int nls_set_string(JNIEnv *env, void *request, char **field, jstring value) {
    if (request == NULL) return -1;
    free(*field);
    *field = NULL;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        *field = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return 0;
}

int nls_is_blank(const char *text) {
    if (text == NULL) return 1;
    for (; *text; text++) {
        if (*text != ' ' && *text != '\t' && *text != '\r' && *text != '\n') return 0;
    }
    return 1;
}

int nls_check_start(const char *appkey, const char *token, const char *format) {
    if (nls_is_blank(appkey) || nls_is_blank(token)) return -2;
    if (format != NULL && strcmp(format, "pcm") != 0) return -3;
    return 0;
}

void nls_new_task_id(char task_id[33]) {
    static int seeded = 0;
    if (!seeded) {
        srandom((unsigned) time(NULL) ^ (unsigned) getpid());
        seeded = 1;
    }
    for (int i = 0; i < 32; i += 8) {
        snprintf(task_id + i, 9, "%08lx", (unsigned long) random() & 0xffffffffUL);
    }
}

void nls_json_string(char *out, size_t size, const char *text) {
    size_t n = strlen(out);
    if (n + 3 > size) return;
    out[n++] = '"';
    for (; text != NULL && *text && n + 3 < size; text++) {
        unsigned char c = (unsigned char) *text;
        if (c == '"' || c == '\\') {
            out[n++] = '\\';
            out[n++] = c;
        } else if (c < 0x20) {
            out[n++] = ' ';
        } else {
            out[n++] = c;
        }
    }
    out[n++] = '"';
    out[n] = '\0';
}

int nls_notify(JNIEnv *env, nls_callback *callback, const char *method, const char *name,
               const char *task_id, const char *payload) {
    char message[4096];
    snprintf(message, sizeof message,
             "{\"header\":{\"name\":\"%s\",\"status\":%d,\"status_text\":\"Success.\",\"task_id\":\"%s\"}%s%s%s}",
             name, NLS_STATUS_SUCCESS, task_id,
             payload ? ",\"payload\":{" : "", payload ? payload : "", payload ? "}" : "");
    jclass cls = (*env)->GetObjectClass(env, callback->object);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;I)V");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallVoidMethod(env, callback->object, id, text, (jint) NLS_STATUS_SUCCESS);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}
