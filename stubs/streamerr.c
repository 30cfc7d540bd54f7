/*
 * Stand-in for the display's native video player, libstreamerr.so, that MainActivity loads (libffmpeg.so
 * beside it is an empty library). It plays the display stand-in's stream (stubs/java/stubs/Display.java)
 * through the activity's own callbacks.
 *
 * Wire format, over TCP:
 *   phone   -> display: "PLAY /PATH RTSP/1.0\r\n\r\n"
 *   display -> phone:   "RTSP/1.0 200 OK WIDTH HEIGHT\r\n", or "RTSP/1.0 404 Not Found\r\n" and close
 *   then every frame:   an 8-byte big-endian timestamp in ms, then WIDTH*HEIGHT*2 bytes of RGB 565 pixels
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

static volatile int playing;  /* a stream plays */
static volatile int torn_down;
static volatile int sock = -1;
static unsigned char *frame;  /* the pixels of the last frame, kept until freeMemory */
static size_t frame_size;
static pthread_mutex_t frame_lock = PTHREAD_MUTEX_INITIALIZER;

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

/* Clears a Java exception that a callback left pending and logs it, as the player's log does; returns 1 if there was one. */
static int failed(JNIEnv *env) {
    jthrowable error = (*env)->ExceptionOccurred(env);
    if (error == NULL) return 0;
    (*env)->ExceptionClear(env);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jobject text = (*env)->CallObjectMethod(env, error, method(env, error, "toString", "()Ljava/lang/String;"));
    (*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "w", "(Ljava/lang/String;Ljava/lang/String;)I"),
            (*env)->NewStringUTF(env, "streamerr"), text);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, log);
    (*env)->DeleteLocalRef(env, error);
    return 1;
}

static void callback(JNIEnv *env, jobject act, const char *name) {
    (*env)->CallVoidMethod(env, act, method(env, act, name, "()V"));
    failed(env);
}

static int read_fully(int fd, unsigned char *buf, size_t len) {
    while (len > 0) {
        ssize_t n = read(fd, buf, len);
        if (n <= 0) return 0;
        buf += n;
        len -= (size_t) n;
    }
    return 1;
}

/* Connects to rtsp://HOST:PORT/PATH and asks for PATH; returns the socket, or -1 when refused. */
static int open_stream(const char *address, int *width, int *height) {
    char host[256], path[1024], line[256];
    int port, fd, n = 0;
    struct sockaddr_in addr = { .sin_family = AF_INET };
    if (address == NULL || sscanf(address, "rtsp://%255[^:/]:%d%1023s", host, &port, path) != 3
            || inet_pton(AF_INET, host, &addr.sin_addr) != 1) return -1;
    addr.sin_port = htons((uint16_t) port);
    if ((fd = socket(AF_INET, SOCK_STREAM, 0)) < 0) return -1;
    snprintf(line, sizeof line, "PLAY %.200s RTSP/1.0\r\n\r\n", path);
    if (connect(fd, (struct sockaddr *) &addr, sizeof addr) == 0 && write(fd, line, strlen(line)) > 0) {
        while (n < (int) sizeof line - 1 && read(fd, line + n, 1) == 1 && line[n] != '\n') n++;
        line[n] = 0;
        if (sscanf(line, "RTSP/1.0 200 OK %d %d", width, height) == 2 && *width > 0 && *height > 0) return fd;
    }
    close(fd);
    return -1;
}

JNIEXPORT jint JNICALL Java_com_selvirex_RayViewer_MainActivity_startPlaying(JNIEnv *env, jobject act,
        jstring address, jobject unused, jboolean truncateScreen) {
    const char *chars = address != NULL ? (*env)->GetStringUTFChars(env, address, NULL) : NULL;
    int width = 0, height = 0, index = 0, lost = 0, fd;
    unsigned char stamp[8];
    jobject bitmap = NULL;
    torn_down = 0;
    fd = open_stream(chars, &width, &height);
    if (chars != NULL) (*env)->ReleaseStringUTFChars(env, address, chars);
    if (fd < 0) {
        callback(env, act, "setConnectingErrorState");
        return -1;
    }
    if (torn_down) {  /* the app gave up while the display answered */
        close(fd);
        return 0;
    }
    sock = fd;
    pthread_mutex_lock(&frame_lock);
    playing = 1;
    pthread_mutex_unlock(&frame_lock);
    callback(env, act, "setConnectionState");
    callback(env, act, "setStreamingState");
    /* createBitmap needs the StreamView, which the UI thread builds once the app is streaming */
    while (!torn_down && bitmap == NULL) {
        jboolean ready = (*env)->CallBooleanMethod(env, act, method(env, act, "keepDrawing", "()Z"));
        if (!failed(env) && ready) {
            bitmap = (*env)->CallObjectMethod(env, act, method(env, act, "createBitmap",
                    "(II)Landroid/graphics/Bitmap;"), width, height);
            if (failed(env)) bitmap = NULL;
        }
        if (bitmap == NULL) usleep(10000);
    }
    if (bitmap != NULL) {
        size_t size = (size_t) width * height * 2;
        jobject buffer;
        jmethodID copy = method(env, bitmap, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V");
        jmethodID frameReady = method(env, act, "frameReady", "(JI)V");
        pthread_mutex_lock(&frame_lock);
        if (frame_size != size) {
            free(frame);
            frame = malloc(size);
            frame_size = size;
        }
        pthread_mutex_unlock(&frame_lock);
        buffer = (*env)->NewDirectByteBuffer(env, frame, (jlong) size);
        jmethodID rewind = method(env, buffer, "rewind", "()Ljava/nio/Buffer;");
        while (read_fully(fd, stamp, 8) && read_fully(fd, frame, size)) {
            jlong timestamp = 0;
            for (int i = 0; i < 8; i++) timestamp = (timestamp << 8) | stamp[i];
            (*env)->MonitorEnter(env, bitmap);
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, buffer, rewind));
            (*env)->CallVoidMethod(env, bitmap, copy, buffer);
            failed(env);
            (*env)->MonitorExit(env, bitmap);
            (*env)->CallVoidMethod(env, act, frameReady, timestamp, index++);
            failed(env);
        }
        (*env)->DeleteLocalRef(env, buffer);
    }
    lost = !torn_down;
    playing = 0;
    sock = -1;
    close(fd);
    if (lost) callback(env, act, "MFDConnectionErrorState");
    return 0;
}

JNIEXPORT void JNICALL Java_com_selvirex_RayViewer_MainActivity_teardownStream(JNIEnv *env, jobject thiz) {
    int fd = sock;
    torn_down = 1;
    if (fd >= 0) shutdown(fd, SHUT_RDWR);
}

JNIEXPORT jboolean JNICALL Java_com_selvirex_RayViewer_MainActivity_isStreamNotActive(JNIEnv *env, jobject thiz) {
    return playing ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_selvirex_RayViewer_MainActivity_freeMemory(JNIEnv *env, jobject thiz, jint level) {
    pthread_mutex_lock(&frame_lock);
    if (!playing) {
        free(frame);
        frame = NULL;
        frame_size = 0;
    }
    pthread_mutex_unlock(&frame_lock);
}

/* The player calls back the activity that starts it, so there is nothing to keep here. */
JNIEXPORT jint JNICALL Java_com_selvirex_RayViewer_MainActivity_registerListener(JNIEnv *env, jobject thiz) {
    return 0;
}

/* Times the conversion of one 800x480 RGB 888 picture to RGB 565, in milliseconds. */
JNIEXPORT jlong JNICALL Java_com_selvirex_RayViewer_Benchmarking_benchmark(JNIEnv *env, jclass cls) {
    static unsigned char rgb[800 * 480 * 3];
    static volatile uint16_t out[800 * 480];
    struct timespec start, end;
    clock_gettime(CLOCK_MONOTONIC, &start);
    for (int i = 0; i < 800 * 480; i++) {
        unsigned char *p = rgb + 3 * i;
        out[i] = (uint16_t) (((p[0] >> 3) << 11) | ((p[1] >> 2) << 5) | (p[2] >> 3));
    }
    clock_gettime(CLOCK_MONOTONIC, &end);
    return (jlong) ((end.tv_sec - start.tv_sec) * 1000 + (end.tv_nsec - start.tv_nsec) / 1000000);
}
