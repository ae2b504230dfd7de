/*
 * Stand-in for the native FDK_Module library behind fdk.FDK_Module (a CAT-terminal SDK that can't
 * be had). Handles keep the Input keys and values and the Output values. Execute does a command
 * with the CAT over Ethernet (TCP to @/PaymentTerminal/Ethernet/IP:PORT), in the exchange and
 * frames the CAT gets on a serial line: ENQ / ACK, STX code FS fields ETX LRC (a NAK sends the frame
 * again, at most three times), the terminal's reply frame, ACK / EOT. The frame's code is the end of
 * the command's name after its last '_':
 *   ..._ISD     the information read "IS FS D FS"; outputs H/W Model Name, F/W Version, H/W Serial Number
 *   ..._F3      the print of DATA ("F3", its length in 4 digits, the text); output Response Code
 *   ..._D6 .. _D9, _K6, _K7, _P6, _P7
 *               a payment or cancel, its fields taken from the Inputs as TerminalPacket.makeTerminalPay
 *               lays them out (a 2-letter name before the code, as in Pay_AliCancel_PA_P7, is the
 *               simple-pay kind); outputs from the reply's fields (see pay_outputs)
 * Execute returns 0 when the terminal answered, -7003 (link problem) when the link does not answer,
 * -7006 when the terminal keeps refusing the frame (NAK), -1 for a command it does not know.
 * FDK_Internal_Interface.Register only keeps the interface object.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>

#define MAX_HANDLES 16
#define MAX_VALUES 64
#define TEXT 256
#define VALUE 4096
#define FRAME 9068

#define STX 0x02
#define ETX 0x03
#define EOT 0x04
#define ENQ 0x05
#define ACK 0x06
#define NAK 0x15
#define FS 0x1C

typedef struct { char key[TEXT]; char value[VALUE]; } entry;
typedef struct { int used; int count; entry values[MAX_VALUES]; } handle;
typedef struct { unsigned char b[FRAME]; int n; } frame;

static handle handles[MAX_HANDLES];
static jobject callback_interface;

/* The reply's fields (after its code) that become Outputs, by position, as ResponseParser reads them. */
static const char *pay_outputs[36] = {
    [1] = "Response Code", [2] = "Approval Amount", [6] = "Authorization Number", [7] = "Authorization Date",
    [8] = "Transaction Unique Number", [13] = "Error Message", [20] = "Display", [21] = "Issuer Name",
    [22] = "Notification", [35] = "Card Number"
};
static const char *info_outputs[] = {"H/W Model Name", "F/W Version", "H/W Serial Number"};
static const char *print_outputs[] = {"Response Code"};

static void copy_bytes(JNIEnv *env, jbyteArray arr, char *out, int size) {
    jsize n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    if (n >= size) n = size - 1;
    if (n > 0) (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) out);
    out[n] = 0;
}

static const char *get(handle *h, const char *key) {
    for (int i = 0; i < h->count; i++) if (!strcmp(h->values[i].key, key)) return h->values[i].value;
    return NULL;
}

/* An Input value, "" when it was not given. */
static const char *in(handle *h, const char *key) {
    const char *v = get(h, key);
    return v ? v : "";
}

static void put(handle *h, const char *key, const char *value) {
    int i = 0;
    while (i < h->count && strcmp(h->values[i].key, key)) i++;
    if (i == MAX_VALUES) return;
    if (i == h->count) h->count++;
    snprintf(h->values[i].key, TEXT, "%s", key);
    snprintf(h->values[i].value, VALUE, "%s", value);
}

static handle *find(jint id) {
    return (id >= 0 && id < MAX_HANDLES && handles[id].used) ? &handles[id] : NULL;
}

static void add(frame *f, const char *s, int len) {
    if (len < 0) len = (int) strlen(s);
    if (len > FRAME - 2 - f->n) len = FRAME - 2 - f->n;
    memcpy(f->b + f->n, s, len);
    f->n += len;
}

/* A field and the FS after it. */
static void field(frame *f, const char *s) {
    add(f, s, -1);
    add(f, "\x1c", 1);
}

/* STX and the code start a frame; ETX and the check byte (XOR after STX up to ETX, bit 0x20 set) end it. */
static void start(frame *f, const char *code) {
    f->n = 0;
    add(f, "\x02", 1);
    add(f, code, 2);
}

static void finish(frame *f) {
    unsigned char lrc = 0;
    add(f, "\x03", 1);
    for (int i = 1; i < f->n; i++) lrc ^= f->b[i];
    f->b[f->n++] = lrc | 0x20;
}

/* A payment or cancel frame: the fields of TerminalPacket.makeTerminalPay, from the Inputs. */
static void pay_frame(handle *h, frame *f, const char *code, const char *kind) {
    int cancel = code[1] == '7' || code[1] == '9', cash = code[0] == 'K';
    char text[VALUE];
    start(f, code);
    add(f, "\x1c", 1);
    snprintf(text, sizeof text, "%-10.10s", in(h, "Business Number"));
    field(f, text);
    snprintf(text, sizeof text, "%02d", atoi(in(h, "Installment Period")));
    field(f, text);
    field(f, in(h, "Transaction Amount"));
    field(f, "0");                                   /* service charge */
    if (cancel && (!strcmp(kind, "KP") || !strcmp(kind, "PC")))
        snprintf(text, sizeof text, "%9s%09ld%9s", "", atol(in(h, "Transaction Amount")), "");
    else
        snprintf(text, sizeof text, "%027d", 0);     /* customer discount, card benefit, coupon */
    field(f, text);
    field(f, cancel ? in(h, "Original Authorization Number") : "");
    snprintf(text, sizeof text, "%.8s", in(h, "Original Authorization Date"));
    field(f, cancel ? text : "");
    field(f, "2");                                   /* the app prints the receipt itself */
    field(f, strlen(in(h, "User Data")) > 4 ? in(h, "User Data") : "");
    snprintf(text, sizeof text, "%.1s", in(h, "Cancel Reason"));
    field(f, text);
    snprintf(text, sizeof text, "%-8.8s", in(h, "Select CAT ID"));
    field(f, text);
    field(f, "");                                    /* cash: number typed on the terminal */
    const char *pay_kind = *kind ? kind : in(h, "Pay Kind");
    snprintf(text, sizeof text, "%-4.4s", pay_kind);
    field(f, *pay_kind ? text : "");
    /* the medium: B for a barcode, K for a reference number ("REFNO" in front, "=" after a short one) */
    const char *barcode = *in(h, "Pay Barcode") ? in(h, "Pay Barcode") : in(h, "Pay Info");
    const char *medium = *in(h, "Pay WCC") ? in(h, "Pay WCC") : *barcode ? "K" : *pay_kind ? "B" : " ";
    field(f, medium);
    if (!strcmp(medium, "K") && strncmp(barcode, "REFNO", 5) && strlen(barcode) <= 12)
        snprintf(text, sizeof text, "REFNO%s=", barcode);
    else
        snprintf(text, sizeof text, "%s", barcode);
    field(f, text);
    if (!cash) {
        for (int i = 0; i < 4; i++) field(f, "");
        field(f, "N");                               /* merchant CPS */
        field(f, in(h, "Simple Pay Trans Kind"));
    }
    add(f, "\x1c", 1);
    finish(f);
}

static int read_byte(int fd) {
    unsigned char c;
    return recv(fd, &c, 1, 0) == 1 ? c : -1;
}

/* Sends the frame in one exchange and reads the reply frame into reply; its length, -7003 or -7006. */
static int exchange(const char *ip, const char *port, frame *request, frame *reply) {
    struct addrinfo hints = {0}, *ai = NULL;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(ip, port, &hints, &ai) != 0) return -7003;
    int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    struct timeval tv = {60, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    int ok = fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0;
    freeaddrinfo(ai);
    static const unsigned char enq = ENQ, ack = ACK;
    int c = -1, naks = 0;
    ok = ok && send(fd, &enq, 1, 0) == 1 && read_byte(fd) == ACK;
    while (ok && (c = send(fd, request->b, request->n, 0) == request->n ? read_byte(fd) : -1) == NAK && naks++ < 3) {}
    ok = ok && c != NAK;
    reply->n = 0;
    while (ok && c >= 0 && reply->n < FRAME) {
        if (reply->n > 0 || c == STX) reply->b[reply->n++] = (unsigned char) c;
        if (reply->n >= 2 && reply->b[reply->n - 2] == ETX) break;   /* ETX and its check byte */
        c = read_byte(fd);
    }
    ok = ok && reply->n >= 2 && reply->b[reply->n - 2] == ETX && send(fd, &ack, 1, 0) == 1 && read_byte(fd) == EOT;
    if (fd >= 0) close(fd);
    return ok ? reply->n : c == NAK ? -7006 : -7003;
}

/* The reply's FS-separated fields after its code become the named Outputs. */
static void outputs(handle *h, frame *reply, const char **names, int count) {
    int index = -1, from = 0;
    for (int i = 3; i < reply->n - 2; i++) {
        if (reply->b[i] != FS) continue;
        if (index >= 0 && index < count && names[index]) {
            char text[VALUE];
            int len = i - from < VALUE ? i - from : VALUE - 1;
            memcpy(text, reply->b + from, len);
            text[len] = 0;
            put(h, names[index], text);
        }
        index++;
        from = i + 1;
    }
}

JNIEXPORT jint JNICALL Java_fdk_FDK_1Internal_1Interface_Register(JNIEnv *env, jobject self) {
    if (!callback_interface) callback_interface = (*env)->NewGlobalRef(env, self);
    return 0;
}

JNIEXPORT jint JNICALL Java_fdk_FDK_1Module_FDK_1Log(JNIEnv *env, jclass cls, jbyteArray msg) {
    char text[VALUE];
    copy_bytes(env, msg, text, VALUE);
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
    char k[TEXT], v[VALUE];
    copy_bytes(env, key, k, TEXT);
    copy_bytes(env, value, v, VALUE);
    put(h, k, v);
    return 0;
}

JNIEXPORT jint JNICALL Java_fdk_FDK_1Module_FDK_1Execute(JNIEnv *env, jclass cls, jint id, jbyteArray command) {
    handle *h = find(id);
    if (!h) return -1;
    char cmd[TEXT], kind[3] = "";
    copy_bytes(env, command, cmd, TEXT);
    const char *ip = get(h, "@/PaymentTerminal/Ethernet/IP"), *port = get(h, "@/PaymentTerminal/Ethernet/PORT");
    char *code = strrchr(cmd, '_');
    if (!code) return -1;
    *code++ = 0;
    char *before = strrchr(cmd, '_');
    if (before && strlen(before + 1) == 2) strcpy(kind, before + 1);
    frame request, reply;
    const char **names;
    int count;
    if (!strcmp(code, "ISD")) {
        start(&request, "IS");
        add(&request, "\x1c", 1);
        field(&request, "D");
        finish(&request);
        names = info_outputs, count = 3;
    } else if (!strcmp(code, "F3")) {
        char length[8];
        const char *data = in(h, "DATA");
        snprintf(length, sizeof length, "%04d", (int) strlen(data));
        start(&request, "F3");
        add(&request, length, 4);
        add(&request, data, -1);
        finish(&request);
        names = print_outputs, count = 1;
    } else if (strlen(code) == 2 && strchr("DKP", code[0]) && code[1] >= '6' && code[1] <= '9') {
        pay_frame(h, &request, code, kind);
        names = pay_outputs, count = 36;
    } else {
        return -1;
    }
    if (strcmp(in(h, "@/PaymentTerminal/Ethernet/Use"), "true") || !ip || !port) return -7003;
    int n = exchange(ip, port, &request, &reply);
    if (n < 0) return n;
    outputs(h, &reply, names, count);
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_fdk_FDK_1Module_FDK_1Output(JNIEnv *env, jclass cls, jint id, jbyteArray key) {
    handle *h = find(id);
    char k[TEXT];
    copy_bytes(env, key, k, TEXT);
    const char *v = h ? get(h, k) : NULL;
    if (!v) v = "";
    jsize n = (jsize) strlen(v);
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) v);
    return out;
}
