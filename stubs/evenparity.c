/*
 * Stand-in for the oximeter's serial line: a pseudo-terminal refuses even parity (EINVAL) where a
 * serial line takes it. Preloaded into the program's JVM, this tcsetattr clears PARENB and PARODD
 * and hands on to the real one; it changes nothing else.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <termios.h>

int tcsetattr(int fd, int actions, const struct termios *settings) {
    static int (*real)(int, int, const struct termios *);
    struct termios copy = *settings;
    if (!real) real = (int (*)(int, int, const struct termios *)) dlsym(RTLD_NEXT, "tcsetattr");
    copy.c_cflag &= ~(PARENB | PARODD);
    return real(fd, actions, &copy);
}
