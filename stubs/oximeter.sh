#!/usr/bin/env bash
# Stand-in for the oximeter and its serial cable: a socat pseudo-terminal pair whose program end
# is $OX_DIR/ttyOX and whose device end is $OX_DIR/oximeter, and the even-parity library
# $OX_DIR/libevenparity.so (evenparity.c) that the program's JVM is started with (LD_PRELOAD).
#   oximeter.sh start       builds the library and starts the pair (once)
#   oximeter.sh send DUMP   sends the dump file DUMP to the program, as the oximeter does
set -euo pipefail
OX_DIR=${OX_DIR:-/tmp/ox}
mkdir -p "$OX_DIR"
case ${1:-} in
start)
    gcc -shared -fPIC -o "$OX_DIR/libevenparity.so" "$(dirname "$0")/evenparity.c" -ldl
    if ! [[ -e $OX_DIR/ttyOX && -e $OX_DIR/oximeter ]]; then
        setsid socat pty,rawer,link="$OX_DIR/ttyOX" pty,rawer,link="$OX_DIR/oximeter" < /dev/null > /dev/null 2>&1 &
        while ! [[ -e $OX_DIR/ttyOX && -e $OX_DIR/oximeter ]]; do sleep 0.1; done
        # keep both ends open, so that socat does not end when a reader or a writer closes one
        setsid sleep infinity 3<> "$OX_DIR/ttyOX" 4<> "$OX_DIR/oximeter" < /dev/null > /dev/null 2>&1 &
    fi ;;
send)
    cat "$2" > "$OX_DIR/oximeter" ;;
*)
    echo "usage: $0 start | send DUMP" >&2; exit 2 ;;
esac
