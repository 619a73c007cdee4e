/*
 * Stand-in for libpdc, the P2P/relay client behind com.torbezo.pdc.Pdc: pdc_proxy_start(mac) opens a
 * local proxy on 127.0.0.1 whose HTTP and RTSP ports relay every connection to the device. The device
 * is named by a setting (system property, else environment variable): pdc.device.host /
 * PDC_DEVICE_HOST (127.0.0.1), pdc.device.http.port / PDC_DEVICE_HTTP_PORT (18080) and
 * pdc.device.rtsp.port / PDC_DEVICE_RTSP_PORT (15554), the device stand-in's defaults; there is no
 * P2P server, so the MAC only has to be well-formed. The connection type (option 3) stays 0 (none)
 * until a connection has gone through, then is 3 (relay) when the network type (option 2) asks for
 * relay only, else 2 (hole-punched). Errors are the negative E_PDC_* codes of Pdc.java.
 */
#include <jni.h>
#include <ctype.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

enum { E_INVALID_HANDLE = -1, E_INVALID_MAC = -2, E_INVALID_OPTION_KEY = -3, E_CONNECT_FAIL = -5,
	E_WRONG_STATE = -7, E_OUT_OF_HANDLE = -8, E_OUT_OF_MEMORY = -9, E_PROXY_SOCKET_BIND_FAIL = -10 };
enum { IK_LOG_LEVEL, IK_LOG_OUTPUT, IK_NETWORK_TYPE, IK_CONNECTION_TYPE, IK_COUNT };
enum { NT_NONE, NT_BOTH, NT_HP, NT_RELAY };

#define MAX_PROXIES 8
#define MAX_LINKS 32

struct proxy {
	int used;
	volatile int stopping;
	int listen_fd[2];		/* HTTP, RTSP */
	int port[2];
	int wake[2];			/* pipe that ends the accept loop */
	char host[256];
	int device_port[2];
	int links[MAX_LINKS];		/* client sockets being relayed, -1 if free */
	int active;			/* relay threads still running */
	pthread_t thread;
};

struct link {
	struct proxy *p;
	int client, slot, which;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t done = PTHREAD_COND_INITIALIZER;
static int initialized;
static jint options[IK_COUNT];
static struct proxy proxies[MAX_PROXIES];

/* A setting: system property, else environment variable, else the default. */
static void setting(JNIEnv *env, const char *prop, const char *var, const char *def, char *out, size_t size)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, prop));
	const char *e = getenv(var);

	if (v) {
		const char *s = (*env)->GetStringUTFChars(env, v, NULL);
		snprintf(out, size, "%s", s);
		(*env)->ReleaseStringUTFChars(env, v, s);
	} else {
		snprintf(out, size, "%s", e && *e ? e : def);
	}
}

static int connect_device(const char *host, int port)
{
	struct addrinfo hints = {0}, *res, *ai;
	struct timeval tv = {5, 0};
	char service[16];
	int fd = -1;

	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof(service), "%d", port);
	if (getaddrinfo(host, service, &hints, &res) != 0)
		return -1;
	for (ai = res; ai; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));	/* bounds connect() */
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

/* Copies both ways between the client and the device until either side is done. */
static void *relay(void *arg)
{
	struct link *l = arg;
	struct proxy *p = l->p;
	int dev = connect_device(p->host, p->device_port[l->which]);
	int fds[2] = {l->client, dev}, live[2] = {1, 1};
	char buf[16384];

	if (dev >= 0) {
		pthread_mutex_lock(&lock);
		if (options[IK_CONNECTION_TYPE] == NT_NONE)
			options[IK_CONNECTION_TYPE] = options[IK_NETWORK_TYPE] == NT_RELAY ? NT_RELAY : NT_HP;
		pthread_mutex_unlock(&lock);
		while ((live[0] || live[1]) && !p->stopping) {
			struct pollfd pf[2] = {{fds[0], live[0] ? POLLIN : 0, 0}, {fds[1], live[1] ? POLLIN : 0, 0}};
			if (poll(pf, 2, 500) < 0)
				break;
			for (int i = 0; i < 2; i++) {
				ssize_t n;
				if (!(pf[i].revents & (POLLIN | POLLHUP | POLLERR)))
					continue;
				n = read(fds[i], buf, sizeof(buf));
				if (n <= 0) {
					live[i] = 0;
					shutdown(fds[1 - i], SHUT_WR);
					if (n < 0)
						live[0] = live[1] = 0;
					continue;
				}
				for (ssize_t off = 0; off < n;) {
					ssize_t w = send(fds[1 - i], buf + off, n - off, MSG_NOSIGNAL);
					if (w <= 0) {
						live[0] = live[1] = 0;
						break;
					}
					off += w;
				}
			}
		}
		close(dev);
	}
	pthread_mutex_lock(&lock);
	p->links[l->slot] = -1;
	p->active--;
	pthread_cond_broadcast(&done);
	pthread_mutex_unlock(&lock);
	close(l->client);
	free(l);
	return NULL;
}

static void *accept_loop(void *arg)
{
	struct proxy *p = arg;

	while (!p->stopping) {
		struct pollfd pf[3] = {{p->listen_fd[0], POLLIN, 0}, {p->listen_fd[1], POLLIN, 0}, {p->wake[0], POLLIN, 0}};
		if (poll(pf, 3, -1) < 0 || pf[2].revents)
			break;
		for (int i = 0; i < 2; i++) {
			struct link *l;
			pthread_t t;
			int c, slot;

			if (!(pf[i].revents & POLLIN) || (c = accept(p->listen_fd[i], NULL, NULL)) < 0)
				continue;
			pthread_mutex_lock(&lock);
			for (slot = 0; slot < MAX_LINKS && p->links[slot] >= 0; slot++)
				;
			l = slot < MAX_LINKS ? malloc(sizeof(*l)) : NULL;
			if (l) {
				*l = (struct link) {p, c, slot, i};
				p->links[slot] = c;
				p->active++;
				if (pthread_create(&t, NULL, relay, l) == 0) {
					pthread_detach(t);
				} else {
					p->links[slot] = -1;
					p->active--;
					free(l);
					l = NULL;
				}
			}
			pthread_mutex_unlock(&lock);
			if (!l)
				close(c);
		}
	}
	return NULL;
}

static int listen_local(int *port)
{
	struct sockaddr_in a = {0};
	socklen_t len = sizeof(a);
	int fd = socket(AF_INET, SOCK_STREAM, 0);

	a.sin_family = AF_INET;
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (fd < 0 || bind(fd, (struct sockaddr *) &a, sizeof(a)) < 0 || listen(fd, 16) < 0
			|| getsockname(fd, (struct sockaddr *) &a, &len) < 0) {
		if (fd >= 0)
			close(fd);
		return -1;
	}
	*port = ntohs(a.sin_port);
	return fd;
}

/* Closes the proxy and waits for its relays (lock held). */
static void proxy_stop(struct proxy *p)
{
	p->stopping = 1;
	if (write(p->wake[1], "x", 1) < 0)
		;
	for (int i = 0; i < MAX_LINKS; i++)
		if (p->links[i] >= 0)
			shutdown(p->links[i], SHUT_RDWR);
	pthread_mutex_unlock(&lock);
	pthread_join(p->thread, NULL);
	pthread_mutex_lock(&lock);
	while (p->active > 0)
		pthread_cond_wait(&done, &lock);
	for (int i = 0; i < 2; i++) {
		close(p->listen_fd[i]);
		close(p->wake[i]);
	}
	p->used = 0;
}

static int valid_mac(const char *mac)
{
	int digits = 0;

	for (; *mac; mac++) {
		if (isxdigit((unsigned char) *mac))
			digits++;
		else if (*mac != ':' && *mac != '-')
			return 0;
	}
	return digits == 12;
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcInitialize(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	initialized = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcGetInt(JNIEnv *env, jclass cls, jint key)
{
	jint v;

	if (key < 0 || key >= IK_COUNT)
		return E_INVALID_OPTION_KEY;
	pthread_mutex_lock(&lock);
	v = options[key];
	pthread_mutex_unlock(&lock);
	return v;
}

JNIEXPORT void JNICALL Java_com_torbezo_pdc_Pdc_nativePdcSetInt(JNIEnv *env, jclass cls, jint key, jint value)
{
	if (key < 0 || key >= IK_COUNT || key == IK_CONNECTION_TYPE)
		return;
	pthread_mutex_lock(&lock);
	options[key] = value;
	pthread_mutex_unlock(&lock);
}

/* The user id and the log file: there is no P2P server to log in to and no log, so neither is used. */
JNIEXPORT void JNICALL Java_com_torbezo_pdc_Pdc_nativePdcSetString(JNIEnv *env, jclass cls, jint key, jstring value)
{
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyStart(JNIEnv *env, jclass cls, jstring jmac)
{
	char host[256], http[16], rtsp[16];
	const char *mac;
	struct proxy *p = NULL;
	int ok, h, probe;

	if (!jmac)
		return E_INVALID_MAC;
	mac = (*env)->GetStringUTFChars(env, jmac, NULL);
	ok = valid_mac(mac);
	(*env)->ReleaseStringUTFChars(env, jmac, mac);
	if (!ok)
		return E_INVALID_MAC;
	pthread_mutex_lock(&lock);
	ok = initialized;
	pthread_mutex_unlock(&lock);
	if (!ok)
		return E_WRONG_STATE;
	setting(env, "pdc.device.host", "PDC_DEVICE_HOST", "127.0.0.1", host, sizeof(host));
	setting(env, "pdc.device.http.port", "PDC_DEVICE_HTTP_PORT", "18080", http, sizeof(http));
	setting(env, "pdc.device.rtsp.port", "PDC_DEVICE_RTSP_PORT", "15554", rtsp, sizeof(rtsp));

	probe = connect_device(host, atoi(http));	/* the device must answer, as over P2P */
	if (probe < 0)
		return E_CONNECT_FAIL;
	close(probe);

	pthread_mutex_lock(&lock);
	for (h = 0; h < MAX_PROXIES && proxies[h].used; h++)
		;
	if (h == MAX_PROXIES) {
		pthread_mutex_unlock(&lock);
		return E_OUT_OF_HANDLE;
	}
	p = &proxies[h];
	memset(p, 0, sizeof(*p));
	memset(p->links, -1, sizeof(p->links));
	snprintf(p->host, sizeof(p->host), "%s", host);
	p->device_port[0] = atoi(http);
	p->device_port[1] = atoi(rtsp);
	p->listen_fd[0] = listen_local(&p->port[0]);
	p->listen_fd[1] = listen_local(&p->port[1]);
	if (p->listen_fd[0] < 0 || p->listen_fd[1] < 0) {
		for (int i = 0; i < 2; i++)
			if (p->listen_fd[i] >= 0)
				close(p->listen_fd[i]);
		pthread_mutex_unlock(&lock);
		return E_PROXY_SOCKET_BIND_FAIL;
	}
	if (pipe(p->wake) < 0 || pthread_create(&p->thread, NULL, accept_loop, p) != 0) {
		for (int i = 0; i < 2; i++) {
			close(p->listen_fd[i]);
			if (p->wake[i] > 0)
				close(p->wake[i]);
		}
		pthread_mutex_unlock(&lock);
		return E_OUT_OF_MEMORY;
	}
	p->used = 1;
	pthread_mutex_unlock(&lock);
	return h;
}

static struct proxy *proxy_at(jint h)
{
	return h >= 0 && h < MAX_PROXIES && proxies[h].used && !proxies[h].stopping ? &proxies[h] : NULL;
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyGetHttpPort(JNIEnv *env, jclass cls, jint h)
{
	struct proxy *p = proxy_at(h);
	return p ? p->port[0] : E_INVALID_HANDLE;
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyGetRtspPort(JNIEnv *env, jclass cls, jint h)
{
	struct proxy *p = proxy_at(h);
	return p ? p->port[1] : E_INVALID_HANDLE;
}

JNIEXPORT jstring JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyGetIp(JNIEnv *env, jclass cls, jint h)
{
	return (*env)->NewStringUTF(env, proxy_at(h) ? "127.0.0.1" : "");
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcProxyStop(JNIEnv *env, jclass cls, jint h)
{
	struct proxy *p;

	pthread_mutex_lock(&lock);
	p = proxy_at(h);
	if (p)
		proxy_stop(p);
	pthread_mutex_unlock(&lock);
	return p ? 0 : E_INVALID_HANDLE;
}

JNIEXPORT jint JNICALL Java_com_torbezo_pdc_Pdc_nativePdcFinalize(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	for (int h = 0; h < MAX_PROXIES; h++)
		if (proxy_at(h))
			proxy_stop(&proxies[h]);
	memset(options, 0, sizeof(options));
	initialized = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}
