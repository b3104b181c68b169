/*
 * Stand-in for the tunnel engine's native library (libblackhole.so), the native side of
 * com.renneza.dnschanger.service.BlackHoleService.
 *
 * native_run reads IP packets from the tunnel descriptor until native_stop. Every IPv4/IPv6 TCP
 * or UDP packet becomes a com.renneza.dnschanger.Packet: its owner comes from getUidQ and it is
 * handed to isAddressAllowed. Every A and AAAA record of a DNS answer (UDP from port 53) is handed
 * to dnsResolved as a ResourceRecord. Nothing is forwarded. The socks5 and pcap settings are only
 * kept. It also makes the socket pair of the device stand-in's tunnel (stubs.device.Tunnel).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define TUN_MTU 1500
#define BUF_SIZE 65536

struct context {
    int sdk;
    int loglevel;
    int pipefd[2];          /* native_stop writes here to wake native_run */
    volatile int stopping;
    volatile int running;
};

static char socks5_addr[64], socks5_user[128], socks5_pass[128];
static int socks5_port;
static char pcap_name[256];
static int pcap_record_size, pcap_file_size;

struct calls {
    jclass packet_class, rr_class;
    jmethodID packet_init, rr_init, get_uid, is_allowed, dns_resolved;
    jfieldID p_time, p_uid, p_version, p_protocol, p_flags, p_saddr, p_sport, p_daddr, p_dport, p_data;
    jfieldID r_ttl, r_time, r_qname, r_aname, r_resource;
};

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void copy_string(JNIEnv *env, jstring s, char *to, size_t size) {
    to[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    snprintf(to, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jlong JNICALL
Java_com_renneza_dnschanger_service_BlackHoleService_native_1init(JNIEnv *env, jobject instance, jint sdk) {
    struct context *ctx = calloc(1, sizeof(struct context));
    if (ctx == NULL) return 0;
    if (pipe(ctx->pipefd) != 0) {
        free(ctx);
        return 0;
    }
    ctx->sdk = sdk;
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL
Java_com_renneza_dnschanger_service_BlackHoleService_native_1start(JNIEnv *env, jobject instance, jlong context, jint loglevel) {
    struct context *ctx = (struct context *) (intptr_t) context;
    if (ctx == NULL) return;
    ctx->loglevel = loglevel;
    ctx->stopping = 0;
}

JNIEXPORT void JNICALL
Java_com_renneza_dnschanger_service_BlackHoleService_native_1stop(JNIEnv *env, jobject instance, jlong context) {
    struct context *ctx = (struct context *) (intptr_t) context;
    if (ctx == NULL) return;
    ctx->stopping = 1;
    if (write(ctx->pipefd[1], "x", 1) < 0)
        perror("blackhole: stop");
}

/* Empties the wake-up pipe so that the next native_run does not end at once. */
JNIEXPORT void JNICALL
Java_com_renneza_dnschanger_service_BlackHoleService_native_1clear(JNIEnv *env, jobject instance, jlong context) {
    struct context *ctx = (struct context *) (intptr_t) context;
    if (ctx == NULL) return;
    struct pollfd p = {ctx->pipefd[0], POLLIN, 0};
    char b[64];
    while (poll(&p, 1, 0) > 0 && read(ctx->pipefd[0], b, sizeof(b)) > 0);
}

/* Stops a loop that still runs, waits up to 5 s for it and then frees the context. */
JNIEXPORT void JNICALL
Java_com_renneza_dnschanger_service_BlackHoleService_native_1done(JNIEnv *env, jobject instance, jlong context) {
    struct context *ctx = (struct context *) (intptr_t) context;
    if (ctx == NULL) return;
    int wait = 500;
    if (ctx->running) {
        Java_com_renneza_dnschanger_service_BlackHoleService_native_1stop(env, instance, context);
        while (ctx->running && wait-- > 0)
            usleep(10000);
    }
    if (ctx->running) return; /* still in a callback: leave it allocated */
    close(ctx->pipefd[0]);
    close(ctx->pipefd[1]);
    free(ctx);
}

JNIEXPORT jint JNICALL
Java_com_renneza_dnschanger_service_BlackHoleService_native_1get_1mtu(JNIEnv *env, jobject instance) {
    return TUN_MTU;
}

JNIEXPORT void JNICALL
Java_com_renneza_dnschanger_service_BlackHoleService_native_1socks5(JNIEnv *env, jobject instance, jstring addr, jint port, jstring username, jstring password) {
    copy_string(env, addr, socks5_addr, sizeof(socks5_addr));
    copy_string(env, username, socks5_user, sizeof(socks5_user));
    copy_string(env, password, socks5_pass, sizeof(socks5_pass));
    socks5_port = port;
}

JNIEXPORT void JNICALL
Java_com_renneza_dnschanger_service_BlackHoleService_native_1pcap(JNIEnv *env, jobject instance, jstring name, jint record_size, jint file_size) {
    copy_string(env, name, pcap_name, sizeof(pcap_name));
    pcap_record_size = record_size;
    pcap_file_size = file_size;
}

/* Reads a possibly compressed DNS name at *off into name; moves *off past it. 0 on success. */
static int dns_name(const uint8_t *dns, size_t len, size_t *off, char *name, size_t size) {
    size_t p = *off, n = 0;
    int jumped = 0, hops = 0;
    name[0] = 0;
    while (p < len) {
        uint8_t l = dns[p];
        if (l == 0) {
            if (!jumped) *off = p + 1;
            return 0;
        }
        if ((l & 0xC0) == 0xC0) {
            if (p + 1 >= len || ++hops > 16) return -1;
            if (!jumped) *off = p + 2;
            jumped = 1;
            p = ((l & 0x3F) << 8) | dns[p + 1];
            continue;
        }
        if (p + 1 + l > len || n + l + 2 > size) return -1;
        if (n > 0) name[n++] = '.';
        memcpy(name + n, dns + p + 1, l);
        n += l;
        name[n] = 0;
        p += 1 + l;
    }
    return -1;
}

static jstring new_string(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

/* Hands every A and AAAA record of a DNS response to dnsResolved. */
static void dns_answer(JNIEnv *env, jobject instance, struct calls *c, const uint8_t *dns, size_t len) {
    if (len < 12 || !(dns[2] & 0x80)) return; /* not a response */
    int qd = (dns[4] << 8) | dns[5], an = (dns[6] << 8) | dns[7];
    char qname[256] = "", aname[256], addr[INET6_ADDRSTRLEN];
    size_t off = 12;
    for (int i = 0; i < qd; i++) {
        char name[256];
        if (dns_name(dns, len, &off, name, sizeof(name)) != 0 || off + 4 > len) return;
        if (i == 0) strcpy(qname, name);
        off += 4;
    }
    for (int i = 0; i < an; i++) {
        if (dns_name(dns, len, &off, aname, sizeof(aname)) != 0 || off + 10 > len) return;
        int type = (dns[off] << 8) | dns[off + 1];
        uint32_t ttl = ((uint32_t) dns[off + 4] << 24) | (dns[off + 5] << 16) | (dns[off + 6] << 8) | dns[off + 7];
        size_t rdlen = (dns[off + 8] << 8) | dns[off + 9];
        off += 10;
        if (off + rdlen > len) return;
        if ((type == 1 && rdlen == 4) || (type == 28 && rdlen == 16)) {
            inet_ntop(type == 1 ? AF_INET : AF_INET6, dns + off, addr, sizeof(addr));
            if ((*env)->PushLocalFrame(env, 8) != 0) return;
            jobject rr = (*env)->NewObject(env, c->rr_class, c->rr_init);
            if (rr != NULL) {
                (*env)->SetIntField(env, rr, c->r_ttl, (jint) ttl);
                (*env)->SetLongField(env, rr, c->r_time, now_ms());
                (*env)->SetObjectField(env, rr, c->r_qname, new_string(env, qname[0] ? qname : aname));
                (*env)->SetObjectField(env, rr, c->r_aname, new_string(env, aname));
                (*env)->SetObjectField(env, rr, c->r_resource, new_string(env, addr));
                (*env)->CallVoidMethod(env, instance, c->dns_resolved, rr);
            }
            clear_exception(env);
            (*env)->PopLocalFrame(env, NULL);
        }
        off += rdlen;
    }
}

/* Makes a Packet of one IPv4/IPv6 TCP or UDP packet and asks getUidQ and isAddressAllowed. */
static void handle_packet(JNIEnv *env, jobject instance, struct calls *c, const uint8_t *buf, size_t len) {
    int version = buf[0] >> 4, protocol;
    size_t hl;
    char saddr[INET6_ADDRSTRLEN], daddr[INET6_ADDRSTRLEN], flags[8] = "";
    if (version == 4) {
        hl = (buf[0] & 0x0F) * 4;
        if (len < 20 || hl < 20 || len < hl) return;
        if (((buf[6] & 0x1F) << 8 | buf[7]) != 0) return; /* later fragment: no ports */
        protocol = buf[9];
        inet_ntop(AF_INET, buf + 12, saddr, sizeof(saddr));
        inet_ntop(AF_INET, buf + 16, daddr, sizeof(daddr));
    } else if (version == 6) {
        if (len < 40) return;
        protocol = buf[6];
        hl = 40;
        /* hop-by-hop, routing and destination options headers are skipped */
        while ((protocol == 0 || protocol == 43 || protocol == 60) && hl + 8 <= len) {
            protocol = buf[hl];
            hl += (buf[hl + 1] + 1) * 8;
        }
        inet_ntop(AF_INET6, buf + 8, saddr, sizeof(saddr));
        inet_ntop(AF_INET6, buf + 24, daddr, sizeof(daddr));
    } else
        return;

    if ((protocol != 6 && protocol != 17) || len < hl + (protocol == 6 ? 20 : 8)) return;
    const uint8_t *t = buf + hl;
    int sport = (t[0] << 8) | t[1], dport = (t[2] << 8) | t[3];
    if (protocol == 6) {
        const char *names = "FSRPAU";
        int n = 0;
        for (int i = 0; i < 6; i++)
            if (t[13] & (1 << i)) flags[n++] = names[i];
        flags[n] = 0;
    } else if (sport == 53)
        dns_answer(env, instance, c, t + 8, len - hl - 8);

    if ((*env)->PushLocalFrame(env, 16) != 0) return;
    jstring js = new_string(env, saddr), jd = new_string(env, daddr);
    jint uid = (*env)->CallIntMethod(env, instance, c->get_uid, version, protocol, js, sport, jd, dport);
    if ((*env)->ExceptionCheck(env)) {
        clear_exception(env);
        uid = -1;
    }
    jobject packet = (*env)->NewObject(env, c->packet_class, c->packet_init);
    if (packet != NULL) {
        (*env)->SetLongField(env, packet, c->p_time, now_ms());
        (*env)->SetIntField(env, packet, c->p_uid, uid);
        (*env)->SetIntField(env, packet, c->p_version, version);
        (*env)->SetIntField(env, packet, c->p_protocol, protocol);
        (*env)->SetObjectField(env, packet, c->p_flags, new_string(env, flags));
        (*env)->SetObjectField(env, packet, c->p_saddr, js);
        (*env)->SetIntField(env, packet, c->p_sport, sport);
        (*env)->SetObjectField(env, packet, c->p_daddr, jd);
        (*env)->SetIntField(env, packet, c->p_dport, dport);
        (*env)->SetObjectField(env, packet, c->p_data, new_string(env, ""));
        (*env)->CallObjectMethod(env, instance, c->is_allowed, packet);
    }
    clear_exception(env);
    (*env)->PopLocalFrame(env, NULL);
}

static int lookup(JNIEnv *env, jobject instance, struct calls *c) {
    jclass service = (*env)->GetObjectClass(env, instance);
    c->packet_class = (*env)->FindClass(env, "com/renneza/dnschanger/Packet");
    c->rr_class = (*env)->FindClass(env, "com/renneza/dnschanger/database/resourcerecord/ResourceRecord");
    if (c->packet_class == NULL || c->rr_class == NULL) return -1;
    c->packet_init = (*env)->GetMethodID(env, c->packet_class, "<init>", "()V");
    c->rr_init = (*env)->GetMethodID(env, c->rr_class, "<init>", "()V");
    c->get_uid = (*env)->GetMethodID(env, service, "getUidQ", "(IILjava/lang/String;ILjava/lang/String;I)I");
    c->is_allowed = (*env)->GetMethodID(env, service, "isAddressAllowed", "(Lcom/renneza/dnschanger/Packet;)Lcom/renneza/dnschanger/Allowed;");
    c->dns_resolved = (*env)->GetMethodID(env, service, "dnsResolved", "(Lcom/renneza/dnschanger/database/resourcerecord/ResourceRecord;)V");
    if (!c->packet_init || !c->rr_init || !c->get_uid || !c->is_allowed || !c->dns_resolved) return -1;
    jclass p = c->packet_class, r = c->rr_class;
    const char *S = "Ljava/lang/String;";
    c->p_time = (*env)->GetFieldID(env, p, "time", "J");
    c->p_uid = (*env)->GetFieldID(env, p, "uid", "I");
    c->p_version = (*env)->GetFieldID(env, p, "version", "I");
    c->p_protocol = (*env)->GetFieldID(env, p, "protocol", "I");
    c->p_flags = (*env)->GetFieldID(env, p, "flags", S);
    c->p_saddr = (*env)->GetFieldID(env, p, "saddr", S);
    c->p_sport = (*env)->GetFieldID(env, p, "sport", "I");
    c->p_daddr = (*env)->GetFieldID(env, p, "daddr", S);
    c->p_dport = (*env)->GetFieldID(env, p, "dport", "I");
    c->p_data = (*env)->GetFieldID(env, p, "data", S);
    c->r_ttl = (*env)->GetFieldID(env, r, "TTL", "I");
    c->r_time = (*env)->GetFieldID(env, r, "Time", "J");
    c->r_qname = (*env)->GetFieldID(env, r, "QName", S);
    c->r_aname = (*env)->GetFieldID(env, r, "AName", S);
    c->r_resource = (*env)->GetFieldID(env, r, "Resource", S);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT void JNICALL
Java_com_renneza_dnschanger_service_BlackHoleService_native_1run(JNIEnv *env, jobject instance, jlong context, jint tun, jboolean fwd, jint rcode) {
    struct context *ctx = (struct context *) (intptr_t) context;
    struct calls c;
    if (ctx == NULL || lookup(env, instance, &c) != 0) {
        clear_exception(env);
        return;
    }
    uint8_t *buf = malloc(BUF_SIZE);
    if (buf == NULL) return;
    ctx->running = 1;
    while (!ctx->stopping) {
        struct pollfd p[2] = {{tun, POLLIN, 0}, {ctx->pipefd[0], POLLIN, 0}};
        int r = poll(p, 2, 1000);
        if (r < 0 && errno == EINTR) continue;
        if (r < 0 || (p[0].revents & (POLLERR | POLLNVAL)) || p[1].revents) break;
        if (!(p[0].revents & (POLLIN | POLLHUP))) continue;
        ssize_t n = read(tun, buf, BUF_SIZE);
        if (n < 0 && (errno == EINTR || errno == EAGAIN)) continue;
        if (n <= 0) break; /* tunnel closed */
        handle_packet(env, instance, &c, buf, (size_t) n);
    }
    free(buf);
    ctx->running = 0;
}

/* The device stand-in's tunnel: puts the two ends of a packet socket pair onto the descriptors of
 * the two given FileDescriptors (each write is then one packet). */
JNIEXPORT void JNICALL
Java_stubs_device_Tunnel_pair(JNIEnv *env, jclass clazz, jobject tun, jobject peer) {
    jclass fdc = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID fd = (*env)->GetFieldID(env, fdc, "fd", "I");
    int sv[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, sv) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
        return;
    }
    dup2(sv[0], (*env)->GetIntField(env, tun, fd));
    dup2(sv[1], (*env)->GetIntField(env, peer, fd));
    close(sv[0]);
    close(sv[1]);
}
