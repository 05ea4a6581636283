/* A stand-in for the native audio library (libe4audio.so) that obbetec.Audio.Audio loads: a device,
 * not the real thing. No sound device is opened. It is driven by two environment variables:
 *   E4AUDIO_MIC      - raw file the "microphone" reads while talk(true): 320-byte frames, one each
 *                      20 ms, handed to the MicrophoneEventListener (unset: no frames; stops at EOF);
 *                      when the microphone stops, the listener gets a null frame.
 *   E4AUDIO_PLAYBACK - file audioPlayback appends to: per call, the sender id (4 bytes little-endian),
 *                      the length (4 bytes little-endian), then the data (unset: nothing written).
 * Everything else keeps plain state, shared by all Audio instances of a process (one device). */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FRAME 320
#define FN(name) JNICALL Java_obbetec_Audio_Audio_##name

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static jobject listener;
static pthread_t mic;
static int started, talking, hasmic, codec, vox, rec = 50, paused, nextvoice = 1;
static int voices[64];                 /* ids of voice files "playing", 0 = free slot */
static int talkers[32];                /* ids heard lately, with the time in ms */
static long heard[32];
static long playedbytes;

static long now_ms(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

static void *mic_run(void *arg) {
  const char *name = getenv("E4AUDIO_MIC");
  FILE *f = name ? fopen(name, "rb") : NULL;
  JNIEnv *env;
  if (!f || (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK) {
    if (f) fclose(f);
    return NULL;
  }
  unsigned char buf[FRAME];
  size_t n;
  struct timespec gap = {0, 20000000};
  while ((n = fread(buf, 1, FRAME, f)) > 0) {
    pthread_mutex_lock(&mu);
    jobject l = talking && listener ? (*env)->NewLocalRef(env, listener) : NULL;
    pthread_mutex_unlock(&mu);
    if (!l) break;
    int peak = 0;                        /* volume: peak of the 16-bit samples, 0..127 */
    for (size_t i = 0; i + 1 < n; i += 2) {
      int s = (short)(buf[i] | buf[i + 1] << 8);
      if (abs(s) > peak) peak = abs(s);
    }
    jbyte level = (jbyte)(peak >> 8);
    jbyteArray data = (*env)->NewByteArray(env, n), vol = (*env)->NewByteArray(env, 1);
    (*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *)buf);
    (*env)->SetByteArrayRegion(env, vol, 0, 1, &level);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, l),
                                      "handleMicrophoneEvent", "(III[BI[B)V");
    (*env)->CallVoidMethod(env, l, m, 0, 8000, (jint)n, data, FRAME, vol);
    if ((*env)->ExceptionCheck(env)) {
      (*env)->ExceptionDescribe(env);
      (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, vol);
    (*env)->DeleteLocalRef(env, l);
    nanosleep(&gap, NULL);
  }
  fclose(f);
  pthread_mutex_lock(&mu);               /* a null frame tells the listener the microphone stopped */
  jobject l = listener ? (*env)->NewLocalRef(env, listener) : NULL;
  pthread_mutex_unlock(&mu);
  if (l) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, l),
                                      "handleMicrophoneEvent", "(III[BI[B)V");
    (*env)->CallVoidMethod(env, l, m, 0, 8000, 0, NULL, 0, NULL);
    (*env)->ExceptionClear(env);
  }
  (*jvm)->DetachCurrentThread(jvm);
  return NULL;
}

/* Stops talking; waits for the microphone thread unless called from it. */
static void mic_stop(void) {
  pthread_mutex_lock(&mu);
  int had = hasmic;
  pthread_t t = mic;
  talking = hasmic = 0;
  pthread_mutex_unlock(&mu);
  if (had) {
    if (pthread_equal(t, pthread_self())) pthread_detach(t);
    else pthread_join(t, NULL);
  }
}

JNIEXPORT jint FN(startAudio)(JNIEnv *env, jobject self, jobject l) {
  (*env)->GetJavaVM(env, &jvm);
  pthread_mutex_lock(&mu);
  if (listener) (*env)->DeleteGlobalRef(env, listener);
  listener = l ? (*env)->NewGlobalRef(env, l) : NULL;
  started = 1;
  pthread_mutex_unlock(&mu);
  return 0;
}

JNIEXPORT jboolean FN(stopAudio)(JNIEnv *env, jobject self) {
  mic_stop();
  pthread_mutex_lock(&mu);
  if (listener) (*env)->DeleteGlobalRef(env, listener);
  listener = NULL;
  started = 0;
  pthread_mutex_unlock(&mu);
  return JNI_TRUE;
}

JNIEXPORT jboolean FN(isStarted)(JNIEnv *env, jobject self) { return started; }

JNIEXPORT jboolean FN(talk)(JNIEnv *env, jobject self, jboolean on) {
  if (!on) {
    mic_stop();
    return JNI_TRUE;
  }
  pthread_mutex_lock(&mu);
  int ok = started;
  if (ok && !talking) {
    talking = 1;
    hasmic = pthread_create(&mic, NULL, mic_run, NULL) == 0;
  }
  pthread_mutex_unlock(&mu);
  return ok;
}

JNIEXPORT jboolean FN(isMikeActive)(JNIEnv *env, jobject self) { return talking; }
JNIEXPORT jint FN(getRecordStatus)(JNIEnv *env, jobject self) { return talking ? 1 : 0; }

JNIEXPORT jboolean FN(audioPlayback)(JNIEnv *env, jobject self, jint uid, jbyteArray data) {
  const char *name = getenv("E4AUDIO_PLAYBACK");
  jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
  long t = now_ms();
  int i, slot = 0;
  pthread_mutex_lock(&mu);
  if (paused) {
    pthread_mutex_unlock(&mu);
    return JNI_FALSE;
  }
  for (i = 0; i < 32; i++) {            /* the sender's slot, else the oldest one */
    if (talkers[i] == uid) { slot = i; break; }
    if (heard[i] < heard[slot]) slot = i;
  }
  talkers[slot] = uid;
  heard[slot] = t;
  playedbytes += n;
  FILE *f = name ? fopen(name, "ab") : NULL;
  if (f) {
    unsigned char head[8];
    for (i = 0; i < 4; i++) {
      head[i] = (unsigned)uid >> (8 * i);
      head[4 + i] = (unsigned)n >> (8 * i);
    }
    fwrite(head, 1, 8, f);
    if (n) {
      jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
      fwrite(b, 1, n, f);
      (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    }
    fclose(f);
  }
  pthread_mutex_unlock(&mu);
  return JNI_TRUE;
}

JNIEXPORT jintArray FN(whoisTalking)(JNIEnv *env, jobject self) {
  jint ids[32];
  int i, k = 0;
  long t = now_ms();
  pthread_mutex_lock(&mu);
  for (i = 0; i < 32; i++)
    if (heard[i] && t - heard[i] < 1000) ids[k++] = talkers[i];
  pthread_mutex_unlock(&mu);
  jintArray r = (*env)->NewIntArray(env, k);
  (*env)->SetIntArrayRegion(env, r, 0, k, ids);
  return r;
}

JNIEXPORT jboolean FN(audioPlaybackClosedown)(JNIEnv *env, jobject self, jint uid, jint v) { return JNI_TRUE; }
JNIEXPORT void FN(pausePlayback)(JNIEnv *env, jobject self, jboolean p) { paused = p; }
JNIEXPORT jint FN(getPlaybackTime)(JNIEnv *env, jobject self) { return playedbytes / 16; } /* ms at 8 kHz, 16 bit */
JNIEXPORT jint FN(getPacketTime)(JNIEnv *env, jobject self) { return 20; }
JNIEXPORT jint FN(getVersion)(JNIEnv *env, jobject self) { return 1; }

JNIEXPORT jboolean FN(setCodec)(JNIEnv *env, jobject self, jint c) { codec = c; return JNI_TRUE; }
JNIEXPORT jint FN(getVoxLevel)(JNIEnv *env, jobject self) { return vox; }
JNIEXPORT jint FN(setVoxLevel)(JNIEnv *env, jobject self, jint l) { int o = vox; vox = l; return o; }
JNIEXPORT jint FN(getRecordingLevel)(JNIEnv *env, jobject self) { return rec; }
JNIEXPORT jint FN(setRecordingLevel)(JNIEnv *env, jobject self, jint l) { int o = rec; rec = l; return o; }
JNIEXPORT jboolean FN(recordVoiceFile)(JNIEnv *env, jobject self, jstring f, jint s) { return JNI_TRUE; }

/* Voice files: each play gets a new id, "playing" until stopped. */
static jint voice_start(void) {
  pthread_mutex_lock(&mu);
  int i, id = nextvoice++;
  for (i = 0; i < 64 && voices[i]; i++);
  voices[i < 64 ? i : id % 64] = id;
  pthread_mutex_unlock(&mu);
  return id;
}

static int voice_slot(jint id) {
  for (int i = 0; i < 64; i++)
    if (id > 0 && voices[i] == id) return i;
  return -1;
}

JNIEXPORT jint FN(playWave__Ljava_lang_String_2I)(JNIEnv *env, jobject self, jstring f, jint r) { return voice_start(); }
JNIEXPORT jint FN(playWave___3BI)(JNIEnv *env, jobject self, jbyteArray b, jint r) { return voice_start(); }
JNIEXPORT jint FN(playVoiceFile)(JNIEnv *env, jobject self, jstring f, jint loops) { return voice_start(); }
JNIEXPORT jboolean FN(isVoiceFilePlaying)(JNIEnv *env, jobject self, jint id) { return voice_slot(id) >= 0; }
JNIEXPORT jboolean FN(pauseVoiceFile)(JNIEnv *env, jobject self, jint id, jboolean p) { return voice_slot(id) >= 0; }

JNIEXPORT jboolean FN(stopVoiceFile)(JNIEnv *env, jobject self, jint id) {
  pthread_mutex_lock(&mu);
  int i = voice_slot(id);
  if (i >= 0) voices[i] = 0;
  pthread_mutex_unlock(&mu);
  return i >= 0;
}
