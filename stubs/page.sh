#!/bin/sh
# Starts the applet in the browser page stand-in (stubs.Page) against the running services
# (stubs/with-services.sh), with HOME in a temporary folder holding stubs/asoundrc as .asoundrc.
# Arguments are applet parameters name=value (initobject, initcode, code); script calls are read
# from standard input, one per line. Needs a built tree; without DISPLAY it runs under xvfb-run.
# Example: echo 'getVersion' | stubs/page.sh initobject=page initcode='page.ready()'
cd "$(dirname "$0")/.." || exit
home=$(mktemp -d /tmp/garvovia-page.XXXXXX)
trap 'rm -rf "$home"' EXIT
cp stubs/asoundrc "$home/.asoundrc"
x=""
[ -n "${DISPLAY:-}" ] || x="xvfb-run -a"
HOME="$home" $x java --limit-modules java.se \
	-cp "target/softphone.jar:target/classes:$(cat target/classpath.txt)" stubs.Page "$@"
