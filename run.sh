#!/bin/sh
# Starts GloftCCUN in MicroEmulator at 176x208. Without a display it starts Xvfb on :99 first.
set -e
cd "$(dirname "$0")"
mvn -B -q compile
JAR="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
if [ -z "$DISPLAY" ]; then
    Xvfb :99 -screen 0 640x480x24 &
    export DISPLAY=:99
    sleep 1
fi
exec java -cp "$JAR:target/classes" org.microemu.app.Main --propertiesjad GloftCCUN.jad --resizableDevice 176 208 GloftCCUN
