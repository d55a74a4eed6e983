/*
 * Stand-in for the OpenVPN executable (not OpenVPN, and no tunnel): the build serves it as the asset
 * that the SDK copies and runs ("pievpn." + the device's ABI), as `<program> --config <file>`.
 * It reads the config file, writes its log to the file the config names with "log" (else to
 * stdout), connects to the management socket that "management <path> unix" names and speaks
 * OpenVPN's management protocol as OpenVPN on Android does: >HOLD until "hold release", then the
 * >STATE lines of a connection (WAIT, AUTH, GET_CONFIG, ASSIGN_IP, ADD_ROUTES) and the >NEED-OK
 * requests IFCONFIG, ROUTE, DNSSERVER, PERSIST_TUN_ACTION and OPENTUN, answering each command it
 * is sent with SUCCESS or ERROR lines. OPENTUN must be answered "ok" with the TUN descriptor
 * passed along (SCM_RIGHTS); then it reports CONNECTED and byte counts until the management
 * connection closes. A refused or cancelled OPENTUN, or "ok" without a descriptor, ends it with
 * the fatal "ERROR: Cannot open TUN" (a >LOG line, then >FATAL), as OpenVPN reports it; it exits
 * once the management client has closed the connection, or after 2 s. The server side it pretends
 * to talk to: each step takes STEP_MS and the server's first answer (WAIT) 3 s; tunnel address
 * 10.8.0.6/24 (gateway 10.8.0.1), a default route in two halves, a host route to the first "remote"
 * outside the tunnel, and DNS servers 10.8.0.1 and 10.8.0.2.
 */
#include <errno.h>
#include <poll.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define STEP_MS 300

static int mgmt = -1;
static FILE *logf;
static char inbuf[8192];
static size_t inlen;
static int tun_fd = -1;
static int bytecount_interval;
static int released;

static void logmsg(const char *fmt, ...) {
    va_list ap;
    time_t now = time(NULL);
    char stamp[32];
    strftime(stamp, sizeof(stamp), "%a %b %d %H:%M:%S %Y", localtime(&now));
    fprintf(logf, "%s ", stamp);
    va_start(ap, fmt);
    vfprintf(logf, fmt, ap);
    va_end(ap);
    fputc('\n', logf);
    fflush(logf);
}

static void mgmt_send(const char *fmt, ...) {
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof(line) - 1, fmt, ap);
    va_end(ap);
    strcat(line, "\n");
    if (send(mgmt, line, strlen(line), MSG_NOSIGNAL) < 0) {
        logmsg("MANAGEMENT: write failed: %s", strerror(errno));
    }
}

static void set_state(const char *state, const char *detail, const char *local, const char *remote) {
    mgmt_send(">STATE:%ld,%s,%s,%s,%s,,,", (long) time(NULL), state, detail, local, remote);
    logmsg("MANAGEMENT: >STATE:%s", state);
}

/* Reports a fatal error and exits once the management client has closed (or after 2 s of tear-down). */
static void fatal(const char *msg) {
    struct pollfd p = { mgmt, POLLIN, 0 };
    char drain[512];
    logmsg("%s", msg);
    mgmt_send(">LOG:%ld,F,%s", (long) time(NULL), msg);
    mgmt_send(">FATAL:%s", msg);
    while (poll(&p, 1, 2000) > 0 && recv(mgmt, drain, sizeof(drain), 0) > 0) {
    }
    logmsg("Exiting due to fatal error");
    exit(1);
}

/* Reads from the management socket, keeping any descriptor passed along; 0 at end of stream. */
static int mgmt_read(void) {
    char control[CMSG_SPACE(sizeof(int))];
    struct iovec iov = { inbuf + inlen, sizeof(inbuf) - inlen - 1 };
    struct msghdr msg;
    memset(&msg, 0, sizeof(msg));
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = control;
    msg.msg_controllen = sizeof(control);
    ssize_t n = recvmsg(mgmt, &msg, 0);
    if (n <= 0) {
        return 0;
    }
    for (struct cmsghdr *c = CMSG_FIRSTHDR(&msg); c != NULL; c = CMSG_NXTHDR(&msg, c)) {
        if (c->cmsg_level == SOL_SOCKET && c->cmsg_type == SCM_RIGHTS) {
            memcpy(&tun_fd, CMSG_DATA(c), sizeof(int));
        }
    }
    inlen += (size_t) n;
    inbuf[inlen] = '\0';
    return 1;
}

/* Answers one command line; a needok answer for `waiting` is copied to answer. */
static void handle_command(char *cmd, const char *waiting, char *answer, size_t answer_size) {
    logmsg("MANAGEMENT: CMD '%s'", cmd);
    if (strcmp(cmd, "hold release") == 0) {
        released = 1;
        mgmt_send("SUCCESS: hold release succeeded");
    } else if (strncmp(cmd, "bytecount ", 10) == 0) {
        bytecount_interval = atoi(cmd + 10);
        mgmt_send("SUCCESS: bytecount interval changed");
    } else if (strcmp(cmd, "state on") == 0) {
        mgmt_send("SUCCESS: real-time state notification set to ON");
    } else if (strcmp(cmd, "log on all") == 0 || strcmp(cmd, "log on") == 0) {
        mgmt_send("SUCCESS: real-time log notification set to ON");
    } else if (strncmp(cmd, "needok ", 7) == 0) {
        char type[64], value[64];
        if (sscanf(cmd + 7, "'%63[^']' %63s", type, value) == 2) {
            mgmt_send("SUCCESS: needok command succeeded");
            if (waiting != NULL && answer != NULL && strcmp(type, waiting) == 0) {
                snprintf(answer, answer_size, "%s", value);
            }
        } else {
            mgmt_send("ERROR: needok command failed");
        }
    } else if (strncmp(cmd, "network-change", 14) == 0) {
        mgmt_send("SUCCESS: network-change command succeeded");
    } else if (strncmp(cmd, "username ", 9) == 0 || strncmp(cmd, "password ", 9) == 0) {
        mgmt_send("SUCCESS: '%s' entered, but not yet verified", strncmp(cmd, "username", 8) == 0 ? "username" : "password");
    } else if (strncmp(cmd, "signal ", 7) == 0) {
        mgmt_send("SUCCESS: signal %s thrown", cmd + 7);
        set_state("EXITING", cmd + 7, "", "");
        logmsg("%s received, process exiting", cmd + 7);
        exit(0);
    } else if (strcmp(cmd, "exit") == 0 || strcmp(cmd, "quit") == 0) {
        close(mgmt);
        logmsg("MANAGEMENT: Client disconnected");
        exit(0);
    } else {
        mgmt_send("ERROR: unknown command, enter 'help' for more options");
    }
}

/* Ends the run as OpenVPN does when its management client goes away. */
static void client_closed(void) {
    logmsg("MANAGEMENT: Client disconnected");
    logmsg("SIGTERM[soft,management-exit] received, process exiting");
    exit(0);
}

/* Handles each complete line received; returns 1 once the awaited needok answer has come. */
static int handle_lines(const char *waiting, char *answer, size_t answer_size) {
    char *nl;
    while ((nl = strchr(inbuf, '\n')) != NULL) {
        char line[sizeof(inbuf)];
        *nl = '\0';
        if (nl > inbuf && nl[-1] == '\r') {
            nl[-1] = '\0';
        }
        strcpy(line, inbuf);
        inlen -= (size_t) (nl + 1 - inbuf);
        memmove(inbuf, nl + 1, inlen + 1);
        handle_command(line, waiting, answer, answer_size);
        if (waiting != NULL && answer[0] != '\0') {
            return 1;
        }
    }
    return 0;
}

/* Sends one NEED-OK request and handles commands until its answer arrives. */
static void need_ok(const char *type, const char *msg, char *answer, size_t answer_size) {
    answer[0] = '\0';
    mgmt_send(">NEED-OK:Need '%s' confirmation MSG:%s", type, msg);
    while (!handle_lines(type, answer, answer_size)) {
        if (!mgmt_read()) {
            client_closed();
        }
    }
    logmsg("MANAGEMENT: needok '%s' answered %s", type, answer);
}

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000;
}

/* Handles commands for the given time: the time a step of the connection takes. */
static void pause_ms(int ms) {
    struct pollfd p = { mgmt, POLLIN, 0 };
    long end = now_ms() + ms;
    long left;
    while ((left = end - now_ms()) > 0) {
        if (poll(&p, 1, (int) left) > 0) {
            if (!mgmt_read()) {
                client_closed();
            }
            handle_lines(NULL, NULL, 0);
        }
    }
}

int main(int argc, char **argv) {
    const char *config = NULL;
    char socket_path[512] = "", log_path[512] = "", remote[128] = "";
    char answer[64];

    logf = stdout;
    signal(SIGPIPE, SIG_IGN);
    for (int i = 1; i + 1 < argc; i++) {
        if (strcmp(argv[i], "--config") == 0) {
            config = argv[i + 1];
        }
    }
    if (config == NULL) {
        fprintf(stderr, "Options error: --config <file> is required (OpenVPN stand-in)\n");
        return 1;
    }
    FILE *f = fopen(config, "r");
    if (f == NULL) {
        fprintf(stderr, "Options error: In [CMD-LINE]:1: Error opening configuration file: %s\n", config);
        return 1;
    }
    char line[4096];
    int inline_block = 0;
    while (fgets(line, sizeof(line), f) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (line[0] == '<') {
            inline_block = line[1] != '/';
            continue;
        }
        if (inline_block || line[0] == '#') {
            continue;
        }
        char path[512], host[128];
        if (strncmp(line, "management ", 11) == 0 && sscanf(line + 11, "%511s unix", path) == 1) {
            snprintf(socket_path, sizeof(socket_path), "%s", path);
        } else if (strncmp(line, "log ", 4) == 0 && sscanf(line + 4, "%511s", path) == 1) {
            snprintf(log_path, sizeof(log_path), "%s", path);
        } else if (remote[0] == '\0' && strncmp(line, "remote ", 7) == 0 && sscanf(line + 7, "%127s", host) == 1) {
            snprintf(remote, sizeof(remote), "%s", host);
        }
    }
    fclose(f);
    if (log_path[0] != '\0') {
        FILE *lf = fopen(log_path, "w");
        if (lf != NULL) {
            logf = lf;
        }
    }
    logmsg("OpenVPN stand-in (management protocol only, no tunnel) starting with %s", config);
    if (socket_path[0] == '\0') {
        logmsg("Options error: no management socket given");
        return 1;
    }

    struct sockaddr_un addr;
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    char *slash = strrchr(socket_path, '/');
    if (strlen(socket_path) >= sizeof(addr.sun_path) && slash != NULL) {
        /* too long for a socket address: connect from its directory */
        *slash = '\0';
        if (chdir(socket_path) != 0) {
            logmsg("MANAGEMENT: cannot enter %s: %s", socket_path, strerror(errno));
            return 1;
        }
        *slash = '/';
        snprintf(addr.sun_path, sizeof(addr.sun_path), "%s", slash + 1);
    } else {
        snprintf(addr.sun_path, sizeof(addr.sun_path), "%s", socket_path);
    }
    mgmt = socket(AF_UNIX, SOCK_STREAM, 0);
    if (connect(mgmt, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
        logmsg("MANAGEMENT: connect to unix socket %s failed: %s", socket_path, strerror(errno));
        return 1;
    }
    logmsg("MANAGEMENT: Connected to management server at %s", socket_path);
    mgmt_send(">INFO:OpenVPN Management Interface Version 3 -- type 'help' for more info");

    /* management-hold */
    mgmt_send(">HOLD:Waiting for hold release:0");
    while (!released) {
        handle_lines(NULL, NULL, 0);
        if (!released && !mgmt_read()) {
            client_closed();
        }
    }
    pause_ms(STEP_MS);

    set_state("WAIT", "", "", "");
    pause_ms(10 * STEP_MS); /* the server's answer takes a while */
    set_state("AUTH", "", "", "");
    pause_ms(STEP_MS);
    set_state("GET_CONFIG", "", "", "");
    pause_ms(STEP_MS);
    set_state("ASSIGN_IP", "", "10.8.0.6", "");
    pause_ms(STEP_MS);

    need_ok("IFCONFIG", "10.8.0.6 255.255.255.0 1500 subnet", answer, sizeof(answer));
    set_state("ADD_ROUTES", "", "", "");
    pause_ms(STEP_MS);
    need_ok("ROUTE", "0.0.0.0 128.0.0.0 10.8.0.1", answer, sizeof(answer));
    need_ok("ROUTE", "128.0.0.0 128.0.0.0 10.8.0.1", answer, sizeof(answer));
    if (remote[0] != '\0') {
        char route[256];
        snprintf(route, sizeof(route), "%s 255.255.255.255 192.168.1.1 dev wlan0", remote);
        need_ok("ROUTE", route, answer, sizeof(answer));
    }
    need_ok("DNSSERVER", "10.8.0.1", answer, sizeof(answer));
    need_ok("DNSSERVER", "10.8.0.2", answer, sizeof(answer));
    need_ok("PERSIST_TUN_ACTION", "tunmethod", answer, sizeof(answer));
    if (strcmp(answer, "NOACTION") != 0 && strcmp(answer, "OPEN_AFTER_CLOSE") != 0
            && strcmp(answer, "OPEN_BEFORE_CLOSE") != 0) {
        char msg[160];
        snprintf(msg, sizeof(msg), "Got unrecognised '%s' from management for PERSIST_TUN_ACTION query", answer);
        fatal(msg);
    }
    need_ok("OPENTUN", "tun", answer, sizeof(answer));
    if (strcmp(answer, "ok") != 0 || tun_fd < 0) {
        fatal("ERROR: Cannot open TUN");
    }
    logmsg("TUN device opened from management, fd %d", tun_fd);
    set_state("CONNECTED", "SUCCESS", "10.8.0.6", remote);
    logmsg("Initialization Sequence Completed");
    for (;;) {
        pause_ms(bytecount_interval > 0 ? bytecount_interval * 1000 : 1000);
        if (bytecount_interval > 0) {
            mgmt_send(">BYTECOUNT:0,0");
        }
    }
}
