#!/usr/bin/env bash
# Starts the stand-ins and the CLI against them: the reader stand-in (stubs/ReaderStandIn.java) on
# 127.0.0.1:27011 (CDC upload on 27012) with the sample field, three socat ptys that reach it as a
# serial port, a hidraw node and a CDC port, and the CLI with the native-library stand-in on its
# classpath. Build first with: mvn -B package
set -euo pipefail
cd "$(dirname "$0")/.."
field="${1:-stubs/sample-field.txt}"
trap 'kill 0 2>/dev/null' EXIT

java -cp target/classes stubs/ReaderStandIn.java "$field" 27011 &
until (exec 3<>/dev/tcp/127.0.0.1/27011) 2>/dev/null; do sleep 0.2; done

for pty in serial:27011 hidraw:27011 cdc:27012; do
    # socat ends when the CLI closes the pty, so each one is started again.
    (while true; do
        socat "pty,link=/tmp/quavitor-${pty%%:*},raw,echo=0,wait-slave" "tcp:127.0.0.1:${pty##*:}" || true
        sleep 0.2
    done) &
done

cat <<TXT
Type after 'connect':
  native                  (native-library stand-in, field $field)
  tcp 127.0.0.1 27011
  serial /tmp/quavitor-serial
  hidraw /tmp/quavitor-hidraw
  cdc /tmp/quavitor-cdc
TXT
QUAVITOR_SIM_TAGS="$field" java --enable-native-access=ALL-UNNAMED \
    -cp target/quavitor-reader-601-1.0.0-SNAPSHOT.jar:target/stub-native com.quavitor.reader.cli.ReaderCli
