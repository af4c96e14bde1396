#!/bin/sh
# Starts the game (CMidlet) in MicroEmulator's window at 240x320.
# Where there is no display it starts Xvfb on :99 first (see README).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
if [ -z "$DISPLAY" ]; then
	export DISPLAY=:99
	Xvfb :99 -screen 0 1024x768x24 -nolisten tcp >/dev/null 2>&1 &
	sleep 1
fi
exec java -Duser.home="${PHONE_HOME:-$HOME}" -cp "$(cat target/classpath.txt)" org.microemu.app.Main \
	--logCallLocation false --resizableDevice 240 320 --appclasspath target/racegame-1.0.jar CMidlet
