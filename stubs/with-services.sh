#!/bin/bash
# Runs a command with the stand-in services up: builds the tree, starts Kamailio
# (stubs/kamailio.cfg, 127.0.0.1:5060 UDP), the conference server stand-in (stubs.ConferenceServer,
# 127.0.0.1:5070 UDP) and an Xvfb display (exported as DISPLAY), runs the command, stops them all
# and exits with the command's status. Logs: target/kamailio.log, target/conference.log.
# Usage: stubs/with-services.sh mvn -B verify
set -u
cd "$(dirname "$0")/.."

mvn -B -q -DskipTests package || exit

run=$(mktemp -d /tmp/garvovia-services.XXXXXX)
pids=()
stop() {
	for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null; done
	for pid in "${pids[@]}"; do wait "$pid" 2>/dev/null; done
	rm -rf "$run"
}
trap stop EXIT
trap 'exit 130' INT TERM

# waits until "$2" succeeds while process $1 lives
wait_for() {
	for _ in $(seq 100); do
		eval "$2" && return 0
		kill -0 "$1" 2>/dev/null || break
		sleep 0.2
	done
	echo "with-services: $3 did not start" >&2
	exit 1
}
listening() { ss -lnu | grep -q "127.0.0.1\]*:$1 "; }

listening 5060 && { echo "with-services: 127.0.0.1:5060 is already in use" >&2; exit 1; }
kamailio -f stubs/kamailio.cfg -DD -E -Y "$run" >target/kamailio.log 2>&1 &
pids+=($!)
wait_for $! "listening 5060" "kamailio (see target/kamailio.log)"

java -cp "target/classes:$(cat target/classpath.txt)" stubs.ConferenceServer >target/conference.log 2>&1 &
pids+=($!)
wait_for $! "grep -q '^CONF listening' target/conference.log" "the conference server (see target/conference.log)"

Xvfb -displayfd 3 -nolisten tcp 3>"$run/display" >"$run/xvfb.log" 2>&1 &
pids+=($!)
wait_for $! "test -s '$run/display'" "Xvfb"
export DISPLAY=":$(cat "$run/display")"

"$@"
status=$?
exit $status
