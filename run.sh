#!/bin/sh
# Starts the game (CMidlet) in MicroEmulator's window at 240x320.
#   ./run.sh        one phone
#   ./run.sh host   the hosting phone: the emulated Bluetooth radio starts inside it (port 8090)
#   ./run.sh join   a joining phone on the host's radio (start it after the host; it reuses the host's build)
# Where there is no display it starts Xvfb first: :99 for one phone or the host, :98 for a joiner.
set -e
cd "$(dirname "$0")"
screen=:99
radio=
case "$1" in
	host) radio="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true -Dbluecove.emu.rmiRegistryPort=8090" ;;
	join) radio="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=8090"
		screen=:98 ;;
esac
if [ "$1" != join ]; then
	mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
fi
if [ -z "$DISPLAY" ]; then
	export DISPLAY=$screen
	Xvfb $screen -screen 0 1024x768x24 -nolisten tcp >/dev/null 2>&1 &
	sleep 1
fi
exec java -Duser.home="${PHONE_HOME:-$HOME}" $radio -cp "$(cat target/classpath.txt)" org.microemu.app.Main \
	--logCallLocation false --resizableDevice 240 320 --appclasspath target/racegame-1.0.jar CMidlet
