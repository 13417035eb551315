/*
 * Stand-in for liblight_crash_reporter.so, the native half of com.mibelix.nativecrash.NativeCrashReporter,
 * built with gcc for this machine at build time (pom.xml). nativeInstall(markerPath) installs handlers
 * for the fatal signals that still have their default action (those the JVM does not use itself). On
 * such a crash the handler writes the marker as key=value lines, with the keys the reporter reads,
 * using only async-signal-safe calls, then re-raises the signal with its default action.
 */
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/prctl.h>
#include <sys/syscall.h>

static char marker_path[4096];

static const struct { int sig; const char *name; } FATAL_SIGNALS[] = {
    {SIGSEGV, "SIGSEGV"}, {SIGBUS, "SIGBUS"}, {SIGFPE, "SIGFPE"}, {SIGILL, "SIGILL"},
    {SIGABRT, "SIGABRT"}, {SIGTRAP, "SIGTRAP"}, {SIGSYS, "SIGSYS"},
};
#define FATAL_COUNT (sizeof(FATAL_SIGNALS) / sizeof(FATAL_SIGNALS[0]))

static void put(int fd, const char *key, const char *value) {
    write(fd, key, strlen(key));
    write(fd, "=", 1);
    write(fd, value, strlen(value));
    write(fd, "\n", 1);
}

/* Formats v in the given base (10 or 16, with "0x") without stdio. */
static void put_num(int fd, const char *key, unsigned long long v, int negative, int base) {
    char buf[32];
    int i = sizeof(buf) - 1;
    buf[i] = '\0';
    do {
        buf[--i] = "0123456789abcdef"[v % base];
        v /= base;
    } while (v);
    if (base == 16) {
        buf[--i] = 'x';
        buf[--i] = '0';
    }
    if (negative) {
        buf[--i] = '-';
    }
    put(fd, key, buf + i);
}

static void put_int(int fd, const char *key, long long v) {
    put_num(fd, key, v < 0 ? -(unsigned long long) v : (unsigned long long) v, v < 0, 10);
}

static void on_fatal_signal(int sig, siginfo_t *info, void *ucontext) {
    (void) ucontext;
    int fd = open(marker_path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (fd >= 0) {
        const char *name = "UNKNOWN";
        for (unsigned i = 0; i < FATAL_COUNT; i++) {
            if (FATAL_SIGNALS[i].sig == sig) {
                name = FATAL_SIGNALS[i].name;
            }
        }
        char thread_name[17] = {0};
        prctl(PR_GET_NAME, thread_name, 0, 0, 0);
        put(fd, "crash_type", "native_signal");
        put_int(fd, "signal", sig);
        put(fd, "signal_name", name);
        put_int(fd, "si_code", info->si_code);
        put_num(fd, "fault_addr", (unsigned long long) (unsigned long) info->si_addr, 0, 16);
        put_int(fd, "pid", getpid());
        put_int(fd, "tid", syscall(SYS_gettid));
        put(fd, "thread_name", thread_name);
        put_int(fd, "crash_time", time(NULL));
        close(fd);
    }
    /* SA_RESETHAND restored the default action: the re-raised signal ends the process once this
       handler returns. */
    raise(sig);
}

JNIEXPORT jboolean JNICALL
Java_com_mibelix_nativecrash_NativeCrashReporter_nativeInstall(JNIEnv *env, jobject thiz, jstring path) {
    (void) thiz;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    if (chars == NULL || strlen(chars) >= sizeof(marker_path)) {
        if (chars != NULL) {
            (*env)->ReleaseStringUTFChars(env, path, chars);
        }
        return JNI_FALSE;
    }
    strcpy(marker_path, chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);

    struct sigaction action;
    memset(&action, 0, sizeof(action));
    action.sa_sigaction = on_fatal_signal;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK | SA_RESETHAND;
    sigemptyset(&action.sa_mask);
    int installed = 0;
    for (unsigned i = 0; i < FATAL_COUNT; i++) {
        struct sigaction current;
        if (sigaction(FATAL_SIGNALS[i].sig, NULL, &current) == 0
                && !(current.sa_flags & SA_SIGINFO) && current.sa_handler == SIG_DFL
                && sigaction(FATAL_SIGNALS[i].sig, &action, NULL) == 0) {
            installed++;
        }
    }
    return installed > 0 ? JNI_TRUE : JNI_FALSE;
}
