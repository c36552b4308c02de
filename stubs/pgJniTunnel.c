/* Stand-in for libpgJniTunnel.so, not the real peer-to-peer engine: one node, every peer on this machine. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <unistd.h>
#include <pthread.h>
#include <arpa/inet.h>

enum { OK = 0, SYSTEM = -1, BADPARAM = -2, BADSTATUS = -6, NOEXIST = -18 };
enum { GET_STA_LOGIN = 0, LOGIN_SUCCESS = 0, LOGIN_LOGOUTED = 0x0B, LOGIN_BADUSER = 0x13, CNNT_IPV4_Private = 12 };

typedef struct { char *k, *v; } KV;
typedef struct { char *peer, *tunnel, *dest; int enc, lfd; char addr[24]; } Conn;
typedef struct { int lfd; struct sockaddr_in dest; } Listener;

static int started, status = LOGIN_LOGOUTED, ncfg, ntun, ncn, npush;
static KV *cfg, *tun;
static Conn *cn;
static char **push, *dom, *com;

#define NAME(n) Java_com_briletor_tunnel_android_pgJniTunnel_##n
#define F(r, n, ...) JNIEXPORT r JNICALL NAME(n)(JNIEnv *e, jclass c, ##__VA_ARGS__)
#define STR(v) __attribute__((cleanup(release))) char *v = str(e, j##v)
#define NEED if (!started) return BADSTATUS

static void release(char **p) { free(*p); }
static char *str(JNIEnv *e, jstring j) {
    if (!j) return strdup("");
    const char *u = (*e)->GetStringUTFChars(e, j, 0);
    char *s = strdup(u);
    (*e)->ReleaseStringUTFChars(e, j, u);
    return s;
}

static jfieldID field(JNIEnv *e, jobject o, const char *f, const char *sig) {
    return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), f, sig);
}

static void sets(JNIEnv *e, jobject o, const char *f, const char *v) {
    (*e)->SetObjectField(e, o, field(e, o, f, "Ljava/lang/String;"), (*e)->NewStringUTF(e, v));
}

static void seti(JNIEnv *e, jobject o, const char *f, int v) {
    (*e)->SetIntField(e, o, field(e, o, f, "I"), v);
}

static char *kvget(KV *t, int n, const char *k) {
    for (int i = 0; i < n; i++) if (!strcmp(t[i].k, k)) return t[i].v;
    return NULL;
}

static void kvset(KV **t, int *n, const char *k, const char *v) {
    int i = 0;
    while (i < *n && strcmp((*t)[i].k, k)) i++;
    if (i == *n) { *t = realloc(*t, ++*n * sizeof **t); (*t)[i].k = strdup(k); }
    else free((*t)[i].v);
    (*t)[i].v = strdup(v);
}

static void kvclear(KV *t, int *n) {
    while (*n) { --*n; free(t[*n].k); free(t[*n].v); }
}

static int parse(const char *s) {
    char *d = strdup(s), *save, *p, *eq;
    for (p = strtok_r(d, ";", &save); p && (eq = strchr(p, '=')); p = strtok_r(NULL, ";", &save)) {
        *eq = 0;
        kvset(&cfg, &ncfg, p, eq + 1);
    }
    free(d);
    return p ? BADPARAM : OK;
}

static int ipv4(const char *s, struct sockaddr_in *a) {
    char h[16], x;
    int port;
    *a = (struct sockaddr_in) { AF_INET };
    if (sscanf(s, "%15[0-9.]:%d%c", h, &port, &x) != 2 || port < 1 || port > 65535) return 0;
    a->sin_port = htons(port);
    return inet_pton(AF_INET, h, &a->sin_addr) == 1;
}

static void go(void *(*f)(void *), void *a) {
    pthread_t t;
    pthread_create(&t, NULL, f, a);
    pthread_detach(t);
}

/* Copies fd[0] to fd[1], then half-closes fd[1]; each direction owns its fds. */
static void *pump(void *p) {
    int *fd = p, n;
    char buf[8192];
    while ((n = read(fd[0], buf, sizeof buf)) > 0 && send(fd[1], buf, n, MSG_NOSIGNAL) == n);
    shutdown(fd[1], SHUT_WR);
    close(fd[0]); close(fd[1]); free(fd);
    return NULL;
}

static void pumps(int from, int to) {
    int *fd = malloc(2 * sizeof *fd);
    fd[0] = from; fd[1] = to;
    go(pump, fd);
}

static void *accepter(void *p) {
    Listener *l = p;
    int s;
    while ((s = accept(l->lfd, NULL, NULL)) >= 0) {
        int d = socket(AF_INET, SOCK_STREAM, 0);
        if (connect(d, (struct sockaddr *)&l->dest, sizeof l->dest)) { close(s); close(d); continue; }
        pumps(s, d);
        pumps(dup(d), dup(s));
    }
    close(l->lfd); free(l);
    return NULL;
}

static void unlist(int i) {
    shutdown(cn[i].lfd, SHUT_RDWR);
    free(cn[i].peer); free(cn[i].tunnel); free(cn[i].dest);
    memmove(cn + i, cn + i + 1, (--ncn - i) * sizeof *cn);
}

static int look(JNIEnv *e, jstring jpeer, jstring jdest) {
    STR(peer);
    STR(dest);
    NEED;
    for (int i = 0; i < ncn; i++)
        if (!strcmp(cn[i].peer, peer) && (!jdest || !strcmp(cn[i].dest, dest))) return i;
    return NOEXIST;
}

static int info(JNIEnv *e, jobject o, int i) {
    if (i < 0) return i;
    sets(e, o, "sPeerID", cn[i].peer);
    seti(e, o, "iType", CNNT_IPV4_Private);
    seti(e, o, "iEncrypt", cn[i].enc);
    sets(e, o, "sListenAddr", cn[i].dest);
    sets(e, o, "sClientAddr", cn[i].addr);
    return OK;
}

F(jint, Start, jstring jconf, jstring jparam) {
    STR(conf);
    STR(param);
    if (started) return BADSTATUS;
    if (!*conf || parse(conf) || parse(param) || !kvget(cfg, ncfg, "user")) {
        if (!kvget(cfg, ncfg, "user")) status = LOGIN_BADUSER;
        kvclear(cfg, &ncfg);
        return BADPARAM;
    }
    started = 1;
    status = LOGIN_SUCCESS;
    return OK;
}

F(void, Stop) {
    while (ncn) unlist(0);
    kvclear(cfg, &ncfg);
    kvclear(tun, &ntun);
    while (npush) free(push[--npush]);
    free(dom); free(com);
    dom = com = NULL;
    started = 0;
    status = LOGIN_LOGOUTED;
}

static int store(JNIEnv *e, jstring j, char **to) {
    NEED;
    if (!j) return BADPARAM;
    free(*to);
    *to = str(e, j);
    return OK;
}

static int give(JNIEnv *e, jobject out, const char *f, const char *v) {
    NEED;
    sets(e, out, f, v ? v : "");
    return OK;
}

F(jint, SetCfgParam, jstring js) {
    STR(s);
    NEED;
    return *s ? parse(s) : BADPARAM;
}

F(jint, SysInfo, jstring jkey, jobject out) {
    STR(key);
    NEED;
    char *v = kvget(cfg, ncfg, key);
    return v ? give(e, out, "SysInfo", v) : NOEXIST;
}

F(jint, VersionGet, jobject out) {
    sets(e, out, "sVersion", "stand-in 1.0");
    return OK;
}

F(jint, StatusGet, jint type, jobject out) {
    if (type != GET_STA_LOGIN) return BADPARAM;
    seti(e, out, "iStatus", status);
    return OK;
}

F(jint, DomainSet, jstring j) { return store(e, j, &dom); }
F(jint, DomainGet, jobject out) { return give(e, out, "sDomain", dom); }
F(jint, CommentSet, jstring j) { return store(e, j, &com); }
F(jint, CommentGet, jobject out) { return give(e, out, "sComment", com); }
F(jint, SelfGet, jobject out) { return give(e, out, "sSelf", kvget(cfg, ncfg, "user")); }

F(jint, TunnelSet, jstring jtunnel, jstring jparam) {
    STR(tunnel);
    STR(param);
    NEED;
    if (!*tunnel) return BADPARAM;
    kvset(&tun, &ntun, tunnel, param);
    return OK;
}

F(jint, PeerInfoGet, jstring jpeer, jobject out) {
    int i = look(e, jpeer, NULL);
    if (i < 0) return i;
    sets(e, out, "sPeerID", cn[i].peer);
    seti(e, out, "iType", CNNT_IPV4_Private);
    sets(e, out, "sAddrLocal", cn[i].addr);
    sets(e, out, "sAddrRemote", cn[i].dest);
    sets(e, out, "sTunnelLocal", cn[i].tunnel);
    sets(e, out, "sTunnelRemote", kvget(tun, ntun, cn[i].tunnel));
    return OK;
}

F(jint, ConnectAdd, jstring jpeer, jstring jtunnel, jint enc, jint timeout, jstring jdest, jstring frame, jobject out) {
    STR(peer);
    STR(tunnel);
    STR(dest);
    struct sockaddr_in to, a = { AF_INET };
    socklen_t len = sizeof a;
    NEED;
    if (!*peer || !ipv4(dest, &to)) return BADPARAM;
    if (!kvget(tun, ntun, tunnel)) return NOEXIST;
    int i = look(e, jpeer, jdest), lfd;
    if (i < 0) {
        a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        lfd = socket(AF_INET, SOCK_STREAM, 0);
        if (bind(lfd, (struct sockaddr *)&a, len) || listen(lfd, 16) || getsockname(lfd, (struct sockaddr *)&a, &len)) {
            close(lfd);
            return SYSTEM;
        }
        Listener *l = malloc(sizeof *l);
        *l = (Listener) { lfd, to };
        go(accepter, l);
        cn = realloc(cn, (ncn + 1) * sizeof *cn);
        cn[i = ncn++] = (Conn) { strdup(peer), strdup(tunnel), strdup(dest), enc, lfd };
        snprintf(cn[i].addr, sizeof cn[i].addr, "127.0.0.1:%d", ntohs(a.sin_port));
    }
    sets(e, out, "sClientAddr", cn[i].addr);
    return OK;
}

F(jint, ConnectQuery, jstring jpeer, jint enc, jint timeout, jstring jdest, jobject out) {
    int i = look(e, jpeer, jdest);
    return i < 0 ? i : (sets(e, out, "sClientAddr", cn[i].addr), OK);
}

F(jint, ConnectLocalDelete, jstring jpeer, jstring jdest) {
    int i = look(e, jpeer, jdest);
    return i < 0 ? i : (unlist(i), OK);
}

F(jint, ConnectDelete, jstring jpeer, jstring tunnel, jint enc, jint timeout, jstring jdest, jstring frame) {
    return NAME(ConnectLocalDelete)(e, c, jpeer, jdest);
}

F(jint, ConnectLocalQuery, jstring jpeer, jobject out) { return info(e, out, look(e, jpeer, NULL)); }

F(jint, ConnectEnum, jint i, jobject out) {
    NEED;
    return info(e, out, i >= 0 && i < ncn ? i : NOEXIST);
}

F(jint, UserExtend, jstring jpeer, jobject data, jint timeout) {
    STR(peer);
    NEED;
    if (!*peer) return BADPARAM;
    push = realloc(push, (npush + 1) * sizeof *push);
    push[npush++] = str(e, (*e)->GetObjectField(e, data, field(e, data, "sData", "Ljava/lang/String;")));
    return OK;
}

F(jint, PushGet, jobject data, jint type) {
    NEED;
    if (!npush) return NOEXIST;
    sets(e, data, "sData", push[0]);
    free(push[0]);
    memmove(push, push + 1, --npush * sizeof *push);
    return OK;
}
