/*
 * Stand-in for the native FDK_Module library behind fdk.FDK_Module (a CAT-terminal SDK that can't
 * be had). Plain: handles keep the Input keys and values and the Output values. Execute does one
 * command, the CAT information read "PaymentTerminal/Read/CATInformationSecurityCertification_ISD"
 * over Ethernet: TCP to @/PaymentTerminal/Ethernet/IP:PORT, ENQ / ACK, the "IS FS D FS" request,
 * the terminal's FS-separated reply (model, F/W version, serial), ACK / EOT. Other commands and a
 * link that does not answer return -7003 (link problem). FDK_Internal_Interface.Register only
 * keeps the interface object.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>

#define MAX_HANDLES 16
#define MAX_VALUES 64
#define TEXT 256

typedef struct { char key[TEXT]; char value[TEXT]; } entry;
typedef struct { int used; int count; entry values[MAX_VALUES]; } handle;

static handle handles[MAX_HANDLES];
static jobject callback_interface;

static void copy_bytes(JNIEnv *env, jbyteArray arr, char *out) {
    jsize n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    if (n >= TEXT) n = TEXT - 1;
    if (n > 0) (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) out);
    out[n] = 0;
}

static const char *get(handle *h, const char *key) {
    for (int i = 0; i < h->count; i++) if (!strcmp(h->values[i].key, key)) return h->values[i].value;
    return NULL;
}

static void put(handle *h, const char *key, const char *value) {
    int i = 0;
    while (i < h->count && strcmp(h->values[i].key, key)) i++;
    if (i == MAX_VALUES) return;
    if (i == h->count) h->count++;
    snprintf(h->values[i].key, TEXT, "%s", key);
    snprintf(h->values[i].value, TEXT, "%s", value);
}

static handle *find(jint id) {
    return (id >= 0 && id < MAX_HANDLES && handles[id].used) ? &handles[id] : NULL;
}

static int read_byte(int fd) {
    unsigned char c;
    return recv(fd, &c, 1, 0) == 1 ? c : -1;
}

/* The exchange of a CAT information read; fills the three outputs. 0 or -7003. */
static int read_cat_information(handle *h, const char *ip, const char *port) {
    struct addrinfo hints = {0}, *ai = NULL;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(ip, port, &hints, &ai) != 0) return -7003;
    int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    struct timeval tv = {5, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    int ok = fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0;
    freeaddrinfo(ai);
    static const unsigned char enq = 0x05, ack = 0x06;
    static const unsigned char request[] = {0x02, 'I', 'S', 0x1C, 'D', 0x1C, 0x03, 0x7D};
    unsigned char reply[1024];
    int n = 0, c;
    ok = ok && send(fd, &enq, 1, 0) == 1 && read_byte(fd) == ack && send(fd, request, sizeof request, 0) == sizeof request;
    while (ok && n < (int) sizeof reply && (c = read_byte(fd)) >= 0) {
        reply[n++] = (unsigned char) c;
        if (n >= 2 && reply[n - 2] == 0x03) break;   /* ETX and its check byte */
    }
    ok = ok && n >= 2 && reply[n - 2] == 0x03 && send(fd, &ack, 1, 0) == 1 && read_byte(fd) == 0x04;
    if (fd >= 0) close(fd);
    if (!ok) return -7003;
    static const char *names[] = {"H/W Model Name", "F/W Version", "H/W Serial Number"};
    int field = -1, start = 0;
    for (int i = 0; i < n - 2 && field < 3; i++) {
        if (reply[i] != 0x1C) continue;
        if (field >= 0) {
            char text[TEXT];
            int len = i - start < TEXT ? i - start : TEXT - 1;
            memcpy(text, reply + start, len);
            text[len] = 0;
            put(h, names[field], text);
        }
        field++;
        start = i + 1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_fdk_FDK_1Internal_1Interface_Register(JNIEnv *env, jobject self) {
    if (!callback_interface) callback_interface = (*env)->NewGlobalRef(env, self);
    return 0;
}

JNIEXPORT jint JNICALL Java_fdk_FDK_1Module_FDK_1Log(JNIEnv *env, jclass cls, jbyteArray msg) {
    char text[TEXT];
    copy_bytes(env, msg, text);
    fprintf(stderr, "%s\n", text);
    return 0;
}

JNIEXPORT jint JNICALL Java_fdk_FDK_1Module_FDK_1Creat(JNIEnv *env, jclass cls) {
    for (int i = 0; i < MAX_HANDLES; i++) {
        if (!handles[i].used) {
            memset(&handles[i], 0, sizeof handles[i]);
            handles[i].used = 1;
            return i;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_fdk_FDK_1Module_FDK_1Destroy(JNIEnv *env, jclass cls, jint id) {
    handle *h = find(id);
    if (!h) return -1;
    h->used = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_fdk_FDK_1Module_FDK_1Input(JNIEnv *env, jclass cls, jint id, jbyteArray key, jbyteArray value) {
    handle *h = find(id);
    if (!h) return -1;
    char k[TEXT], v[TEXT];
    copy_bytes(env, key, k);
    copy_bytes(env, value, v);
    put(h, k, v);
    return 0;
}

JNIEXPORT jint JNICALL Java_fdk_FDK_1Module_FDK_1Execute(JNIEnv *env, jclass cls, jint id, jbyteArray command) {
    handle *h = find(id);
    if (!h) return -1;
    char cmd[TEXT];
    copy_bytes(env, command, cmd);
    const char *use = get(h, "@/PaymentTerminal/Ethernet/Use");
    const char *ip = get(h, "@/PaymentTerminal/Ethernet/IP");
    const char *port = get(h, "@/PaymentTerminal/Ethernet/PORT");
    if (!strcmp(cmd, "PaymentTerminal/Read/CATInformationSecurityCertification_ISD") && use && !strcmp(use, "true") && ip && port) {
        return read_cat_information(h, ip, port);
    }
    return -7003;
}

JNIEXPORT jbyteArray JNICALL Java_fdk_FDK_1Module_FDK_1Output(JNIEnv *env, jclass cls, jint id, jbyteArray key) {
    handle *h = find(id);
    char k[TEXT];
    copy_bytes(env, key, k);
    const char *v = h ? get(h, k) : NULL;
    if (!v) v = "";
    jsize n = (jsize) strlen(v);
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) v);
    return out;
}
