/*
 * Stand-in for the native library iPos_JniLib behind fdk.jni.iPos (the payment-host transport and
 * byte conversions). Only the members the project calls are here: StringToByteArray,
 * HexStringToByteArray, SendRequestByte (plain TCP: send the bytes, half-close, read the reply to
 * the end) and SIGNBMPDataToDSCData (the BMP's pixel rows as hex text).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>

/* The app's texts go to the host as EUC-KR, as the replies are read. */
JNIEXPORT jint JNICALL Java_fdk_jni_iPos_StringToByteArray(JNIEnv *env, jobject self, jstring str, jbyteArray out, jint outLen) {
    jclass cls = (*env)->GetObjectClass(env, str);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, str, getBytes, (*env)->NewStringUTF(env, "EUC-KR"));
    if ((*env)->ExceptionCheck(env)) return -1;
    jint n = (*env)->GetArrayLength(env, bytes);
    if (n > outLen) n = outLen;
    jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, b);
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return n;
}

static int nibble(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jint JNICALL Java_fdk_jni_iPos_HexStringToByteArray(JNIEnv *env, jobject self, jstring hex, jbyteArray out, jint outLen) {
    const char *s = (*env)->GetStringUTFChars(env, hex, NULL);
    jint n = 0;
    for (size_t i = 0; s[i] && s[i + 1] && n < outLen; i += 2) {
        int hi = nibble(s[i]), lo = nibble(s[i + 1]);
        if (hi < 0 || lo < 0) break;
        jbyte b = (jbyte) (hi << 4 | lo);
        (*env)->SetByteArrayRegion(env, out, n++, 1, &b);
    }
    (*env)->ReleaseStringUTFChars(env, hex, s);
    return n;
}

/* 0: reply in recv; -1: sent but no reply; -2: no connection. */
JNIEXPORT jint JNICALL Java_fdk_jni_iPos_SendRequestByte(JNIEnv *env, jobject self, jbyteArray send, jint sendLen,
        jbyteArray recv, jint recvLen, jstring addr, jint port) {
    const char *host = (*env)->GetStringUTFChars(env, addr, NULL);
    char service[16];
    snprintf(service, sizeof service, "%d", port);
    struct addrinfo hints = {0}, *ai = NULL;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (getaddrinfo(host, service, &hints, &ai) == 0) {
        struct timeval tv = {30, 0};
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && (setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv) != 0
                || setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv) != 0
                || connect(fd, ai->ai_addr, ai->ai_addrlen) != 0)) {
            close(fd);
            fd = -1;
        }
        freeaddrinfo(ai);
    }
    (*env)->ReleaseStringUTFChars(env, addr, host);
    if (fd < 0) return -2;
    jbyte *out = (*env)->GetByteArrayElements(env, send, NULL);
    jint sent = 0;
    while (sent < sendLen) {
        ssize_t w = write(fd, out + sent, sendLen - sent);
        if (w <= 0) break;
        sent += w;
    }
    (*env)->ReleaseByteArrayElements(env, send, out, JNI_ABORT);
    shutdown(fd, SHUT_WR);
    char buf[4096];
    jint got = 0;
    ssize_t r;
    while (got < recvLen && (r = read(fd, buf, sizeof buf < (size_t) (recvLen - got) ? sizeof buf : (size_t) (recvLen - got))) > 0) {
        (*env)->SetByteArrayRegion(env, recv, got, r, (jbyte *) buf);
        got += r;
    }
    close(fd);
    return got > 0 ? 0 : -1;
}

/* A 1-bit BMP (header, palette, bottom-up rows): the pixel bytes from bfOffBits on, as hex. */
JNIEXPORT jint JNICALL Java_fdk_jni_iPos_SIGNBMPDataToDSCData(JNIEnv *env, jobject self, jbyteArray bmp, jstring key, jobjectArray result) {
    jint len = (*env)->GetArrayLength(env, bmp);
    if (len < 62) return -1;
    jbyte *b = (*env)->GetByteArrayElements(env, bmp, NULL);
    unsigned char *u = (unsigned char *) b;
    int off = u[10] | u[11] << 8 | u[12] << 16 | u[13] << 24;
    if (off < 0 || off > len) off = len;
    static const char digits[] = "0123456789ABCDEF";
    char hex[2 * 4096 + 1];
    int n = 0;
    for (int i = off; i < len && n < 2 * 4096; i++) {
        hex[n++] = digits[u[i] >> 4];
        hex[n++] = digits[u[i] & 15];
    }
    hex[n] = 0;
    (*env)->ReleaseByteArrayElements(env, bmp, b, JNI_ABORT);
    (*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, hex));
    return 0;
}
