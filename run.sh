#!/usr/bin/env bash
# Installs (as root) and starts what the program works with on this machine: MariaDB with the
# schema, the FTP server and the oximeter stand-in from stubs/; then
#   run.sh test   builds the program and runs its tests
#   run.sh app    starts the program
# Where there is no display, both run on Xvfb's :77.
set -euo pipefail
[[ ${1:-} == test || ${1:-} == app ]] || { echo "usage: $0 test | app" >&2; exit 2; }
cd "$(dirname "$0")"
export OX_DIR=${OX_DIR:-/tmp/ox}
packages=(mariadb-server python3-pyftpdlib socat xvfb)
if ! dpkg -s "${packages[@]}" > /dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${packages[@]}"
fi
mariadb-admin ping > /dev/null 2>&1 || service mariadb start
mariadb < src/main/sql/schema.sql
mkdir -p "$OX_DIR/ftp/readings"
if ! (exec 3<> /dev/tcp/127.0.0.1/2121) 2> /dev/null; then
    setsid /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -w -d "$OX_DIR/ftp" \
        -u upload_user -P '<FTP_PASSWORD>' < /dev/null > "$OX_DIR/ftp.log" 2>&1 &
    until (exec 3<> /dev/tcp/127.0.0.1/2121) 2> /dev/null; do sleep 0.2; done
fi
bash stubs/oximeter.sh start
if [[ -z ${DISPLAY:-} ]]; then
    export DISPLAY=:77
    if ! kill -0 $(cat /tmp/.X77-lock 2> /dev/null) 2> /dev/null; then
        rm -f /tmp/.X11-unix/X77
        setsid Xvfb :77 -nolisten tcp < /dev/null > /dev/null 2>&1 &
        until [[ -S /tmp/.X11-unix/X77 ]]; do sleep 0.2; done
    fi
fi
export LD_PRELOAD=$OX_DIR/libevenparity.so
settings="-Dgnu.io.rxtx.SerialPorts=$OX_DIR/ttyOX -Dox.db.url=jdbc:mysql://localhost:3306/ -Dox.ftp.host=localhost:2121"
if [[ $1 == test ]]; then
    mvn -B test -DargLine="$settings"
else
    mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath
    app=(java $settings -cp "$PWD/target/classes:$(cat target/classpath)" ox.OxApp)
    cd "$OX_DIR"  # the record files are written in the working directory
    exec "${app[@]}"
fi
