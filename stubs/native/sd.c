/*
 * Stand-in for the native shared display library (libsd) that SDWrapper loads. It captures no screen:
 * it keeps the shared windows, the place of the display window, the presenter's and the viewer's flags
 * and the queue of display events that SDWrapper reads, and it shows what arrives from the other side
 * by logging it through SDWrapper.logC.
 * An event read by getQueuedEvent: byte 0 is 1 (the array {0} says the queue is empty), byte 1 the type,
 * ints little-endian.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_zenvotro_sdsharedlet_SDWrapper_##name

enum { DISPLAY_UPDATE = 0x01, FULL_UPDATE = 0x02, ANNOTATION = 0x06, END_ANNOTATION = 0x07, WINDOW_EVENT = 0x09 };
enum { WE_HIDDEN = 7, WE_MOVED = 8, WE_RESIZED = 9, WE_SHOWN = 10 };
enum { RFU_THREAD_REQUEST = 0x65 };
enum { CTS_SHARE = 1, CTS_UNSHARE = 2, CTS_ACTIVATE = 3 };
enum { APP_SHARED = 0, APP_ACTIVATED = 1, APP_UNSHARED = 2 };

#define MAX_WINDOWS 64
#define MAX_TITLE 256
#define WINDOW_EVENT_SIZE 30

typedef struct Event {
    struct Event *next;
    int len;
    unsigned char data[];
} Event;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_queued = PTHREAD_COND_INITIALIZER;
static Event *g_head, *g_tail;
static jobject g_wrapper; /* the SDWrapper given to init: it receives updateApplication */
static int g_presenter, g_paused, g_annotation, g_inputControl;
static int g_left, g_top, g_width, g_height, g_visible;
static int g_sharedCount;
static int g_shared[MAX_WINDOWS];
static char g_titles[MAX_WINDOWS][MAX_TITLE];
static char g_parent[MAX_TITLE];

static void logC(JNIEnv *env, jobject self, const char *fmt, ...)
{
    char buf[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID method = (*env)->GetMethodID(env, cls, "logC", "(Ljava/lang/String;)V");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallVoidMethod(env, self, method, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, cls);
}

static void push(const unsigned char *data, int len)
{
    Event *e = malloc(sizeof(Event) + len);
    e->next = NULL;
    e->len = len;
    memcpy(e->data, data, len);
    pthread_mutex_lock(&g_lock);
    if (g_tail)
        g_tail->next = e;
    else
        g_head = e;
    g_tail = e;
    pthread_cond_broadcast(&g_queued);
    pthread_mutex_unlock(&g_lock);
}

static void put_int(unsigned char *p, int v)
{
    for (int i = 0; i < 4; i++)
        p[i] = (unsigned char)((unsigned)v >> (8 * i));
}

/* called with g_lock held: the window's rectangle as left, top, right, bottom at bytes 14, 18, 22, 26 */
static void window_event(unsigned char *ev, int code)
{
    memset(ev, 0, WINDOW_EVENT_SIZE);
    ev[0] = 1;
    ev[1] = WINDOW_EVENT;
    put_int(ev + 2, code);
    put_int(ev + 14, g_left);
    put_int(ev + 18, g_top);
    put_int(ev + 22, g_left + g_width);
    put_int(ev + 26, g_top + g_height);
}

static void push_with_text(int type, const char *text)
{
    int len = strlen(text);
    unsigned char *ev = malloc(2 + len);
    ev[0] = 1;
    ev[1] = type;
    memcpy(ev + 2, text, len);
    push(ev, 2 + len);
    free(ev);
}

static int find_shared(int hwnd)
{
    for (int i = 0; i < g_sharedCount; i++)
        if (g_shared[i] == hwnd)
            return i;
    return -1;
}

/* the title of a window of the desktop (NativeUtilsWrapper.getCurApps), or NULL */
static jstring title_of(JNIEnv *env, jint hwnd)
{
    jclass desktopClass = (*env)->FindClass(env, "com/zenvotro/util/nativeutils/NativeUtilsWrapper");
    jobject desktop = (*env)->NewObject(env, desktopClass, (*env)->GetMethodID(env, desktopClass, "<init>", "()V"));
    jobject apps = (*env)->CallObjectMethod(env, desktop, (*env)->GetMethodID(env, desktopClass, "getCurApps", "()Ljava/util/Hashtable;"));
    jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
    jobject key = (*env)->CallStaticObjectMethod(env, integerClass,
        (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;"), hwnd);
    jclass tableClass = (*env)->FindClass(env, "java/util/Hashtable");
    jobject app = (*env)->CallObjectMethod(env, apps,
        (*env)->GetMethodID(env, tableClass, "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), key);
    if (app == NULL)
        return NULL;
    jclass appClass = (*env)->GetObjectClass(env, app);
    return (*env)->CallObjectMethod(env, app, (*env)->GetMethodID(env, appClass, "getName", "()Ljava/lang/String;"));
}

static void update_application(JNIEnv *env, jint hwnd, jstring title, jint command)
{
    pthread_mutex_lock(&g_lock);
    jobject wrapper = g_wrapper ? (*env)->NewLocalRef(env, g_wrapper) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (wrapper == NULL)
        return;
    jclass cls = (*env)->GetObjectClass(env, wrapper);
    (*env)->CallVoidMethod(env, wrapper, (*env)->GetMethodID(env, cls, "updateApplication", "(ILjava/lang/String;I)V"),
                           hwnd, title, command);
}

FN(jboolean, init)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&g_lock);
    if (g_wrapper)
        (*env)->DeleteGlobalRef(env, g_wrapper);
    g_wrapper = (*env)->NewGlobalRef(env, self);
    pthread_mutex_unlock(&g_lock);
    logC(env, self, "init: display started");
    return JNI_TRUE;
}

FN(jboolean, release)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&g_lock);
    g_sharedCount = 0;
    g_presenter = 0;
    pthread_mutex_unlock(&g_lock);
    logC(env, self, "release: display stopped");
    return JNI_TRUE;
}

FN(jboolean, listen)(JNIEnv *env, jobject self, jlong token)
{
    g_presenter = 1;
    logC(env, self, "listen: presenter on token %lld", (long long)token);
    return JNI_TRUE;
}

FN(jboolean, connect)(JNIEnv *env, jobject self, jlong token)
{
    g_presenter = 0;
    logC(env, self, "connect: viewer on token %lld", (long long)token);
    return JNI_TRUE;
}

FN(jboolean, SetPosition)(JNIEnv *env, jobject self, jint x, jint y, jint width, jint height, jboolean visible)
{
    unsigned char events[3][WINDOW_EVENT_SIZE];
    int count = 0, shown = -1;
    pthread_mutex_lock(&g_lock);
    if (x != -1)
        g_left = x;
    if (y != -1)
        g_top = y;
    if (width != -1)
        g_width = width;
    if (height != -1)
        g_height = height;
    if (x != -1 || y != -1)
        window_event(events[count++], WE_MOVED);
    if (width != -1 || height != -1)
        window_event(events[count++], WE_RESIZED);
    if ((visible != 0) != g_visible) {
        shown = g_visible = (visible != 0);
        window_event(events[count++], g_visible ? WE_SHOWN : WE_HIDDEN);
    }
    pthread_mutex_unlock(&g_lock);
    for (int i = 0; i < count; i++)
        push(events[i], WINDOW_EVENT_SIZE);
    if (shown >= 0)
        logC(env, self, "SetPosition: display window %s", shown ? "shown" : "hidden");
    return JNI_TRUE;
}

FN(jboolean, waitForEvents)(JNIEnv *env, jobject self, jint timeout)
{
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += timeout / 1000;
    until.tv_nsec += (long)(timeout % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&g_lock);
    while (g_head == NULL && pthread_cond_timedwait(&g_queued, &g_lock, &until) != ETIMEDOUT)
        ;
    int queued = (g_head != NULL);
    pthread_mutex_unlock(&g_lock);
    return queued ? JNI_TRUE : JNI_FALSE;
}

FN(jbyteArray, getQueuedEvent)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&g_lock);
    Event *e = g_head;
    if (e) {
        g_head = e->next;
        if (g_head == NULL)
            g_tail = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    static const jbyte empty[1] = {0};
    jbyteArray result = (*env)->NewByteArray(env, e ? e->len : 1);
    (*env)->SetByteArrayRegion(env, result, 0, e ? e->len : 1, e ? (const jbyte *)e->data : empty);
    free(e);
    return result;
}

FN(jboolean, ClickToShare)(JNIEnv *env, jobject self, jint hwnd, jint command)
{
    jstring title = title_of(env, hwnd);
    if (title == NULL) {
        logC(env, self, "ClickToShare: the desktop has no window %d", hwnd);
        return JNI_FALSE;
    }
    const char *text = (*env)->GetStringUTFChars(env, title, NULL);
    int code = -1, update = 0;
    pthread_mutex_lock(&g_lock);
    int index = find_shared(hwnd);
    if (command == CTS_SHARE && g_presenter) {
        if (index < 0 && g_sharedCount < MAX_WINDOWS) {
            g_shared[g_sharedCount] = hwnd;
            snprintf(g_titles[g_sharedCount++], MAX_TITLE, "%s", text);
        }
        code = APP_SHARED;
    } else if (command == CTS_ACTIVATE) {
        code = APP_ACTIVATED;
    } else if (command == CTS_UNSHARE) {
        if (index >= 0) {
            g_sharedCount--;
            g_shared[index] = g_shared[g_sharedCount];
            memcpy(g_titles[index], g_titles[g_sharedCount], MAX_TITLE);
        }
        code = APP_UNSHARED;
    }
    update = (code == APP_SHARED || code == APP_ACTIVATED) && !g_paused;
    pthread_mutex_unlock(&g_lock);

    if (code < 0) {
        logC(env, self, "ClickToShare: command %d on window %d [%s] refused", command, hwnd, text);
    } else {
        logC(env, self, "ClickToShare: command %d on window %d [%s]", command, hwnd, text);
        update_application(env, hwnd, title, code);
        if (update)
            push_with_text(DISPLAY_UPDATE, text);
    }
    (*env)->ReleaseStringUTFChars(env, title, text);
    return code < 0 ? JNI_FALSE : JNI_TRUE;
}

FN(jboolean, pauseCapture)(JNIEnv *env, jobject self, jboolean pause)
{
    g_paused = pause;
    logC(env, self, "pauseCapture: %s", pause ? "paused" : "resumed");
    return JNI_TRUE;
}

FN(jboolean, RequestFullUpdate)(JNIEnv *env, jobject self, jint type)
{
    static char titles[MAX_WINDOWS * (MAX_TITLE + 1)];
    pthread_mutex_lock(&g_lock);
    titles[0] = 0;
    for (int i = 0; i < g_sharedCount; i++) {
        if (i > 0)
            strcat(titles, "\n");
        strcat(titles, g_titles[i]);
    }
    int len = strlen(titles);
    unsigned char *ev = malloc(6 + len);
    ev[0] = 1;
    ev[1] = FULL_UPDATE;
    put_int(ev + 2, type == RFU_THREAD_REQUEST ? 0 : type);
    memcpy(ev + 6, titles, len);
    int count = g_sharedCount;
    pthread_mutex_unlock(&g_lock);
    push(ev, 6 + len);
    free(ev);
    logC(env, self, "RequestFullUpdate: type 0x%x, %d shared windows", type, count);
    return JNI_TRUE;
}

FN(jboolean, enableAnnotation)(JNIEnv *env, jobject self, jboolean enable)
{
    g_annotation = enable;
    logC(env, self, "enableAnnotation: %d", enable);
    return JNI_TRUE;
}

/* a stroke of the given kind; this display has no pen, so the stroke ends at once */
static jboolean annotate(JNIEnv *env, jobject self, char kind)
{
    if (!g_annotation) {
        logC(env, self, "annotation %c refused: annotation is off", kind);
        return JNI_FALSE;
    }
    unsigned char stroke[3] = {1, ANNOTATION, (unsigned char)kind};
    unsigned char end[2] = {1, END_ANNOTATION};
    push(stroke, sizeof stroke);
    push(end, sizeof end);
    return JNI_TRUE;
}

FN(jboolean, hilight)(JNIEnv *env, jobject self)
{
    return annotate(env, self, 'H');
}

FN(jboolean, mark)(JNIEnv *env, jobject self)
{
    return annotate(env, self, 'M');
}

FN(jboolean, clearAnnotations)(JNIEnv *env, jobject self)
{
    unsigned char clear[3] = {1, ANNOTATION, 'C'};
    push(clear, sizeof clear);
    return JNI_TRUE;
}

FN(jboolean, EnableInputControl)(JNIEnv *env, jobject self, jboolean enable, jlong token)
{
    g_inputControl = enable;
    logC(env, self, "EnableInputControl: %d on token %lld", enable, (long long)token);
    return JNI_TRUE;
}

/* an event from the other side, without byte 0 */
FN(jboolean, PostEvent)(JNIEnv *env, jobject self, jbyteArray event)
{
    jsize len = event ? (*env)->GetArrayLength(env, event) : 0;
    if (len == 0)
        return JNI_FALSE;
    jbyte *ev = (*env)->GetByteArrayElements(env, event, NULL);
    if (ev[0] == DISPLAY_UPDATE)
        logC(env, self, "display: %.*s", (int)len - 1, (const char *)ev + 1);
    else if (ev[0] == FULL_UPDATE)
        logC(env, self, "display: %.*s", len > 5 ? (int)len - 5 : 0, (const char *)ev + 5);
    else if (ev[0] == ANNOTATION)
        logC(env, self, "annotation: %c", len > 1 ? ev[1] : '?');
    else
        logC(env, self, "input event 0x%x %s", ev[0], g_inputControl ? "applied" : "ignored: input control is off");
    (*env)->ReleaseByteArrayElements(env, event, ev, JNI_ABORT);
    return JNI_TRUE;
}

FN(jboolean, setParent)(JNIEnv *env, jobject self, jstring title)
{
    const char *text = (*env)->GetStringUTFChars(env, title, NULL);
    pthread_mutex_lock(&g_lock);
    snprintf(g_parent, sizeof g_parent, "%s", text);
    pthread_mutex_unlock(&g_lock);
    logC(env, self, "setParent: main window [%s]", text);
    (*env)->ReleaseStringUTFChars(env, title, text);
    return JNI_TRUE;
}
