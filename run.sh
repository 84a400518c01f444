#!/bin/bash
# Starts the app under Robolectric on a stand-in phone (README, "Start the app"):
#   ./run.sh [data file] [what to start] [steps...]
# Builds the app and stubs/device (Maven, offline when it can), then runs the launcher
# (stubs/device/.../Launcher.java), which prints each screen and writes target/screens/NN-step.png.
set -euo pipefail
if [ $# -gt 0 ] && [ -f "$1" ]; then data=$(realpath "$1"); shift; set -- "$data" "$@"; fi
cd "$(dirname "$0")"
build() { # the AARs are unpacked into target/classes, so they are left off the class path
  mvn -q "$@" test-compile dependency:build-classpath -Dmdep.outputFile=target/launcher.classpath
}
build -o >/dev/null 2>&1 || build
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(tr : '\n' < target/launcher.classpath | grep -v '\.aar$' | paste -sd:)" \
  info.selmevia.usageanalyzer.device.Launcher "$@"
