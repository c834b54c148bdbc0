/*
 * muaway_core.c - stand-in for the game's native core library
 * (libMuAwaYCoreGameVK.so), whose real version is the game's C++ engine.
 * It implements only the JNI methods the Java side calls:
 *  - a settings store: key=value lines in <storage path>/settings.ini,
 *  - the webview base URL (system property muaway.service_url) and the
 *    hCaptcha site key (setting hcaptcha_site_key),
 *  - the asset manager and storage path hand-over,
 *  - version, hardware id, overlay and captcha token notifications, each
 *    echoed as one "core: ..." line through System.out,
 *  - route measurement: TCP connect times to the routes listed in the system
 *    property muaway.routes ("name=host:port,..."), measured on a pthread.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define STR(s) ((s) ? (s) : "")
#define CONNECT_TIMEOUT_MS 2000
#define ROUTE_ENTRY_CLASS "br/com/taltabex/muaway/game/waynetworktunneling/WebSocketRouteEntry"

struct route {
    char *name, *host, *port;   /* point into route_run.spec */
    int service_id, time_ms;
};

struct route_run {
    unsigned long gen;          /* value of route_gen when the run started */
    char *spec;                 /* copy of muaway.routes, split in place */
    int count;
    struct route *routes;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *storage_path;
static unsigned long route_gen;
static int routes_ready;
static struct route_run *route_results;

/* ---- JNI helpers ---- */

/* Returns a malloc'd copy of a Java string; NULL or unreadable gives "". */
static char *dup_jstring(JNIEnv *env, jstring s)
{
    const char *utf;
    char *copy;

    if (s == NULL)
        return strdup("");
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL) {
        (*env)->ExceptionClear(env);
        return strdup("");
    }
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* Returns a malloc'd copy of a JVM system property, or NULL when unset. */
static char *get_property(JNIEnv *env, const char *name)
{
    jclass sys;
    jmethodID mid;
    jstring key;
    jobject val;

    if ((sys = (*env)->FindClass(env, "java/lang/System")) == NULL
        || (mid = (*env)->GetStaticMethodID(env, sys, "getProperty",
                "(Ljava/lang/String;)Ljava/lang/String;")) == NULL
        || (key = (*env)->NewStringUTF(env, name)) == NULL)
        goto fail;
    val = (*env)->CallStaticObjectMethod(env, sys, mid, key);
    if ((*env)->ExceptionCheck(env))
        goto fail;
    return val ? dup_jstring(env, (jstring)val) : NULL;
fail:
    (*env)->ExceptionClear(env);
    return NULL;
}

/* Prints one formatted line through System.out.println. */
static void core_println(JNIEnv *env, const char *fmt, ...)
{
    va_list ap;
    char *line;
    int n;
    jclass sys, ps;
    jfieldID out_id;
    jmethodID println_id;
    jobject out;
    jstring text;

    va_start(ap, fmt);
    n = vasprintf(&line, fmt, ap);
    va_end(ap);
    if (n < 0)
        return;
    text = (*env)->NewStringUTF(env, line);
    free(line);
    if (text != NULL
        && (sys = (*env)->FindClass(env, "java/lang/System")) != NULL
        && (ps = (*env)->FindClass(env, "java/io/PrintStream")) != NULL
        && (out_id = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;")) != NULL
        && (println_id = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V")) != NULL
        && (out = (*env)->GetStaticObjectField(env, sys, out_id)) != NULL)
        (*env)->CallVoidMethod(env, out, println_id, text);
    (*env)->ExceptionClear(env);
}

/* Prints "core: <what> <text><suffix>". */
static void note_str(JNIEnv *env, const char *what, jstring text, const char *suffix)
{
    char *v = dup_jstring(env, text);

    core_println(env, "core: %s %s%s", what, STR(v), suffix);
    free(v);
}

/* ---- settings store (callers hold the lock) ---- */

/* Returns the value part of a line whose key is key, else NULL. */
static char *match_key(char *line, const char *key)
{
    size_t n = strlen(key);

    return strncmp(line, key, n) == 0 && line[n] == '=' ? line + n + 1 : NULL;
}

static char *settings_file(const char *suffix)
{
    char *path;

    if (storage_path == NULL || asprintf(&path, "%s/settings.ini%s", storage_path, suffix) < 0)
        return NULL;
    return path;
}

/* Returns a malloc'd value for key, or NULL when unset. */
static char *settings_get(const char *key)
{
    char *path = settings_file(""), *line = NULL, *val, *res = NULL;
    size_t cap = 0;
    FILE *f = path ? fopen(path, "r") : NULL;

    while (f && res == NULL && getline(&line, &cap, f) >= 0) {
        line[strcspn(line, "\r\n")] = '\0';
        if ((val = match_key(line, key)) != NULL)
            res = strdup(val);
    }
    if (f)
        fclose(f);
    free(line);
    free(path);
    return res;
}

/* Rewrites settings.ini with key set to value (through a temp file). */
static void settings_set(const char *key, const char *value)
{
    char *path = settings_file(""), *tmp = settings_file(".tmp"), *line = NULL;
    size_t cap = 0;
    FILE *in, *out = NULL;
    int bad;

    if (path && tmp) {
        mkdir(storage_path, 0700);
        out = fopen(tmp, "w");
    }
    if (out != NULL) {
        in = fopen(path, "r");
        while (in && getline(&line, &cap, in) >= 0) {
            line[strcspn(line, "\r\n")] = '\0';
            if (*line != '\0' && match_key(line, key) == NULL)
                fprintf(out, "%s\n", line);
        }
        if (in)
            fclose(in);
        fprintf(out, "%s=%s\n", key, value);
        bad = ferror(out);
        if (fclose(out) != 0 || bad || rename(tmp, path) != 0)
            unlink(tmp);
    }
    free(line);
    free(tmp);
    free(path);
}

static jstring setting_jstring(JNIEnv *env, const char *key)
{
    char *val;
    jstring res;

    pthread_mutex_lock(&lock);
    val = key ? settings_get(key) : NULL;
    pthread_mutex_unlock(&lock);
    res = (*env)->NewStringUTF(env, STR(val));
    free(val);
    return res;
}

/* ---- route measurement (no JNI here) ---- */

static int elapsed_ms(const struct timespec *start)
{
    struct timespec now;

    clock_gettime(CLOCK_MONOTONIC, &now);
    return (int)((now.tv_sec - start->tv_sec) * 1000
                 + (now.tv_nsec - start->tv_nsec) / 1000000);
}

/* Returns the time of a non-blocking TCP connect in ms, or -1 on failure. */
static int connect_time(const struct addrinfo *ai)
{
    struct timespec start;
    struct pollfd pfd;
    int fd, rc, left, ms, err = 0;
    socklen_t len = sizeof err;

    fd = socket(ai->ai_family, ai->ai_socktype | SOCK_NONBLOCK | SOCK_CLOEXEC, ai->ai_protocol);
    if (fd < 0)
        return -1;
    clock_gettime(CLOCK_MONOTONIC, &start);
    rc = connect(fd, ai->ai_addr, ai->ai_addrlen);
    if (rc < 0 && errno == EINPROGRESS) {
        pfd.fd = fd;
        pfd.events = POLLOUT;
        do {
            left = CONNECT_TIMEOUT_MS - elapsed_ms(&start);
            rc = left > 0 ? poll(&pfd, 1, left) : 0;
        } while (rc < 0 && errno == EINTR);
        rc = rc == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0 ? 0 : -1;
    }
    ms = elapsed_ms(&start);
    close(fd);
    return rc == 0 ? ms : -1;
}

static int measure_route(const struct route *r)
{
    struct addrinfo hints, *res, *ai;
    int ms = -1;

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(r->host, r->port, &hints, &res) != 0)
        return -1;
    for (ai = res; ai != NULL && ms < 0; ai = ai->ai_next)
        ms = connect_time(ai);
    freeaddrinfo(res);
    return ms;
}

static void free_run(struct route_run *run)
{
    if (run != NULL) {
        free(run->routes);
        free(run->spec);
        free(run);
    }
}

static char *trim(char *s)
{
    char *e;

    while (*s == ' ' || *s == '\t')
        s++;
    e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t'))
        *--e = '\0';
    return s;
}

/* Splits run->spec; ServiceId is an item's position among non-empty items. */
static void parse_routes(struct route_run *run)
{
    char *item, *save = NULL, *eq, *colon, *p;
    size_t max = 1;
    int pos = 0;
    struct route *r;

    if (run->spec == NULL)
        return;
    for (p = run->spec; *p; p++)
        max += *p == ',';
    if ((run->routes = calloc(max, sizeof *run->routes)) == NULL)
        return;
    for (item = strtok_r(run->spec, ",", &save); item; item = strtok_r(NULL, ",", &save)) {
        item = trim(item);
        if (*item == '\0')
            continue;
        eq = strchr(item, '=');
        colon = eq ? strrchr(eq + 1, ':') : NULL;
        if (colon != NULL) {
            *eq = *colon = '\0';
            r = &run->routes[run->count];
            r->name = trim(item);
            r->host = trim(eq + 1);
            r->port = trim(colon + 1);
            r->service_id = pos;
            run->count += *r->host != '\0' && *r->port != '\0';
        }
        pos++;
    }
}

/* Measures every route, keeps reachable ones sorted fastest first, publishes. */
static void *measure_routes(void *arg)
{
    struct route_run *run = arg, *old = run;
    struct route r;
    int i, j, n = 0;

    for (i = 0; i < run->count; i++) {
        r = run->routes[i];
        if ((r.time_ms = measure_route(&r)) < 0)
            continue;
        for (j = n; j > 0 && run->routes[j - 1].time_ms > r.time_ms; j--)
            run->routes[j] = run->routes[j - 1];
        run->routes[j] = r;
        n++;
    }
    run->count = n;
    pthread_mutex_lock(&lock);
    if (run->gen == route_gen) {
        old = route_results;
        route_results = run;
        routes_ready = 1;
    }
    pthread_mutex_unlock(&lock);
    free_run(old);
    return NULL;
}

/* ---- native methods ---- */

JNIEXPORT jstring JNICALL
Java_br_com_taltabex_muaway_game_MuAwaYApplication_SettingWrapperGetValue(JNIEnv *env, jclass cls, jstring name)
{
    char *key = dup_jstring(env, name);
    jstring res = setting_jstring(env, key);

    free(key);
    return res;
}

JNIEXPORT void JNICALL
Java_br_com_taltabex_muaway_game_MuAwaYApplication_SettingWrapperSetValue(JNIEnv *env, jclass cls,
                                                                          jstring name, jstring content)
{
    char *key = dup_jstring(env, name), *value = dup_jstring(env, content);

    pthread_mutex_lock(&lock);
    if (key && value)
        settings_set(key, value);
    pthread_mutex_unlock(&lock);
    free(value);
    free(key);
}

JNIEXPORT jstring JNICALL
Java_br_com_taltabex_muaway_game_MuAwaYApplication_GetWebviewBaseUrl(JNIEnv *env, jclass cls)
{
    char *url = get_property(env, "muaway.service_url");
    jstring res = (*env)->NewStringUTF(env, STR(url));

    free(url);
    return res;
}

JNIEXPORT void JNICALL
Java_br_com_taltabex_muaway_game_PlatformFileUtils_init_1asset_1manager(JNIEnv *env, jclass cls, jobject mgr)
{
    /* Nothing to keep: the stand-in reads no assets. */
}

JNIEXPORT void JNICALL
Java_br_com_taltabex_muaway_game_PlatformFileUtils_set_1external_1storage_1path(JNIEnv *env, jclass cls,
                                                                                jstring path)
{
    char *copy = dup_jstring(env, path), *old;

    pthread_mutex_lock(&lock);
    old = storage_path;
    storage_path = copy;
    pthread_mutex_unlock(&lock);
    free(old);
}

JNIEXPORT void JNICALL
Java_br_com_taltabex_muaway_game_LauncherActivity_SetGameVersion(JNIEnv *env, jobject self, jstring version,
                                                                 jint build, jboolean test, jint platform)
{
    char *v = dup_jstring(env, version);

    core_println(env, "core: SetGameVersion %s %d test-server=%d platform=%d",
                 STR(v), (int)build, test ? 1 : 0, (int)platform);
    free(v);
}

JNIEXPORT void JNICALL
Java_br_com_taltabex_muaway_game_LauncherActivity_SetHardwareId(JNIEnv *env, jobject self, jstring id,
                                                                jboolean emulator)
{
    note_str(env, "SetHardwareId", id, emulator ? " emulator=1" : " emulator=0");
}

JNIEXPORT void JNICALL
Java_br_com_taltabex_muaway_game_GameSDLActivity_SetGameVersion(JNIEnv *env, jobject self, jstring version,
                                                                jint code, jboolean test, jint platform)
{
    Java_br_com_taltabex_muaway_game_LauncherActivity_SetGameVersion(env, self, version, code, test, platform);
}

JNIEXPORT void JNICALL
Java_br_com_taltabex_muaway_game_GameSDLActivity_SetHardwareId(JNIEnv *env, jobject self, jstring id,
                                                               jboolean emulator)
{
    Java_br_com_taltabex_muaway_game_LauncherActivity_SetHardwareId(env, self, id, emulator);
}

JNIEXPORT void JNICALL
Java_br_com_taltabex_muaway_game_GameSDLActivity_nativeOverlayCommit(JNIEnv *env, jclass cls, jstring text)
{
    note_str(env, "nativeOverlayCommit", text, "");
}

JNIEXPORT void JNICALL
Java_br_com_taltabex_muaway_game_GameSDLActivity_nativeOverlaySetActive(JNIEnv *env, jclass cls, jboolean active)
{
    core_println(env, "core: nativeOverlaySetActive %d", active ? 1 : 0);
}

JNIEXPORT void JNICALL
Java_br_com_taltabex_muaway_game_GameSDLActivity_HCaptchaResultTokenJNI(JNIEnv *env, jclass cls, jstring token)
{
    note_str(env, "HCaptchaResultTokenJNI", token, "");
}

JNIEXPORT jstring JNICALL
Java_br_com_taltabex_muaway_game_GameSDLActivity_GetHCaptchaSiteKeyMobile(JNIEnv *env, jclass cls)
{
    return setting_jstring(env, "hcaptcha_site_key");
}

JNIEXPORT void JNICALL
Java_br_com_taltabex_muaway_game_waynetworktunneling_WayNetworkTunneling_StartCalculateBestRoutes(JNIEnv *env,
                                                                                                  jobject self)
{
    struct route_run *run = calloc(1, sizeof *run), *old = NULL;
    pthread_t tid;
    int empty;

    if (run != NULL) {
        run->spec = get_property(env, "muaway.routes");
        parse_routes(run);
    }
    empty = run == NULL || run->count == 0;
    pthread_mutex_lock(&lock);
    route_gen++;
    if (run != NULL)
        run->gen = route_gen;
    if (empty) {
        old = route_results;
        route_results = run;
    }
    routes_ready = empty;
    pthread_mutex_unlock(&lock);
    if (empty)
        free_run(old);
    else if (pthread_create(&tid, NULL, measure_routes, run) == 0)
        pthread_detach(tid);
    else
        measure_routes(run);
}

JNIEXPORT jboolean JNICALL
Java_br_com_taltabex_muaway_game_waynetworktunneling_WayNetworkTunneling_IsRoutesReady(JNIEnv *env, jobject self)
{
    int ready;

    pthread_mutex_lock(&lock);
    ready = routes_ready;
    pthread_mutex_unlock(&lock);
    return ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL
Java_br_com_taltabex_muaway_game_waynetworktunneling_WayNetworkTunneling_GetRouteList(JNIEnv *env, jobject self)
{
    jclass cls;
    jmethodID ctor;
    jfieldID name_id, id_id, time_id;
    jobjectArray arr = NULL;
    jobject entry;
    jstring name;
    struct route *snap;
    int i, n;

    if ((cls = (*env)->FindClass(env, ROUTE_ENTRY_CLASS)) == NULL
        || (ctor = (*env)->GetMethodID(env, cls, "<init>", "()V")) == NULL
        || (name_id = (*env)->GetFieldID(env, cls, "Name", "Ljava/lang/String;")) == NULL
        || (id_id = (*env)->GetFieldID(env, cls, "ServiceId", "I")) == NULL
        || (time_id = (*env)->GetFieldID(env, cls, "Time", "I")) == NULL)
        return NULL;
    /* Copy the results so no JNI call runs under the lock. */
    pthread_mutex_lock(&lock);
    n = route_results ? route_results->count : 0;
    snap = calloc(n > 0 ? n : 1, sizeof *snap);
    for (i = 0; snap != NULL && i < n; i++) {
        snap[i] = route_results->routes[i];
        snap[i].name = strdup(snap[i].name);
    }
    pthread_mutex_unlock(&lock);
    if (snap != NULL)
        arr = (*env)->NewObjectArray(env, n, cls, NULL);
    for (i = 0; arr != NULL && i < n; i++) {
        if ((entry = (*env)->NewObject(env, cls, ctor)) == NULL
            || (name = (*env)->NewStringUTF(env, STR(snap[i].name))) == NULL) {
            arr = NULL;
            break;
        }
        (*env)->SetObjectField(env, entry, name_id, name);
        (*env)->SetIntField(env, entry, id_id, snap[i].service_id);
        (*env)->SetIntField(env, entry, time_id, snap[i].time_ms);
        (*env)->SetObjectArrayElement(env, arr, i, entry);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, entry);
    }
    for (i = 0; snap != NULL && i < n; i++)
        free(snap[i].name);
    free(snap);
    return arr;
}
