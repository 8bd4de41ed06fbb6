#!/usr/bin/env bash
# Starts the app under Robolectric with its stand-ins, in real time, until interrupted (Ctrl-C):
# mosquitto on 127.0.0.1:1883 (when nothing listens there yet), a pty pair for the control boards
# with the board stand-in (stubs/BoardStub.java) on the far end, a pty pair for the bar-code
# scanner, and the settings file $CABINET_RUN/config.json that points the app at them.
#
#   bash start.sh [PROTOCOL]      PROTOCOL 1 to 6, default 1
#   CABINET_BOARDS=1:4 bash start.sh   the stand-in has board 1 only: board 2 stays offline
#
# This terminal is the stand-in's console: type  open|close|in|out BOARD CELL
set -eu
cd "$(dirname "$0")"
protocol=${1:-1}
run=${CABINET_RUN:-/tmp/cabinet}
boards=${CABINET_BOARDS:-1:4,2:4}
mkdir -p "$run"
trap 'trap - EXIT INT TERM; kill 0 2>/dev/null' EXIT INT TERM

if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
    printf 'listener 1883 127.0.0.1\nallow_anonymous true\n' > "$run/mosquitto.conf"
    mosquitto -c "$run/mosquitto.conf" &
fi
for name in board scanner; do
    rm -f "$run/$name" "$run/$name-far"
    socat pty,raw,echo=0,link="$run/$name" pty,raw,echo=0,link="$run/$name-far" &
done
cat > "$run/config.json" <<JSON
{"protocolVersion": $protocol, "serialPort": "$run/board", "retryCount": 2, "localReadEnabled": true,
 "doorTimerEnabled": true, "scannerEnabled": true, "scannerPort": "$run/scanner",
 "serverUri": "tcp://127.0.0.1:1883", "productKey": "demo",
 "serialPortConfig": {"boardInfoList": [{"boardNo": 1, "cellCount": 4}, {"boardNo": 2, "cellCount": 4}]}}
JSON
while [ ! -e "$run/board-far" ] || [ ! -e "$run/scanner-far" ]; do sleep 0.1; done

CABINET_SETTINGS="$run/config.json" mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false &
java stubs/BoardStub.java "$run/board-far" "$boards"
wait
