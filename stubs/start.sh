#!/bin/sh
# Starts the program: the video service's replacement and the app under Robolectric, with the device
# stand-in (stubs/device) as its screen and finger. Commands come from SCRIPT, else from standard input.
#   stubs/start.sh [SCRIPT]
# JAVA_OPTS passes settings, e.g. -Ddevice.port=8765 -Ddevice.settle=15000 -Ddevice.network=wifi|mobile|none
# -Ddevice.sdcard=mounted|removed -Ddevice.freeMB=N -Dvideoservice.pause=REASON -Dvideoservice.deviceIdInvalid=true
# -Dvideoservice.update=1|2 -Dvideoservice.rate=BYTES_PER_SECOND -Drobolectric.logging=stdout; NOBUILD=1 skips the build.
set -e
[ -n "$1" ] && SCRIPT="-Ddevice.script=$(realpath "$1")"
cd "$(dirname "$0")/.."
if [ -z "$NOBUILD" ]; then
	mvn -B -q test-compile
	mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
fi
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED $SCRIPT $JAVA_OPTS \
	-cp "target/test-classes:target/classes:target/aar/classes.jar:$(cat target/cp.txt)" \
	org.junit.runner.JUnitCore stubs.device.Device
