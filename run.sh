#!/bin/bash
# Starts the app under Robolectric on a stand-in phone (README, "Start the app"):
#   ./run.sh [data file] [what to start] [steps...]
# Builds the app and stubs/device (Maven, offline when it can), then runs the launcher
# (stubs/device/.../Launcher.java), which prints each screen and writes target/screens/NN-step.png.
set -euo pipefail
if [ $# -gt 0 ] && [ -f "$1" ]; then data=$(realpath "$1"); shift; set -- "$data" "$@"; fi
cd "$(dirname "$0")"
build() {
  mvn -q "$@" test-compile dependency:build-classpath -DexcludeTypes=aar -Dmdep.outputFile=target/launcher.classpath
}
build -o >/dev/null 2>&1 || build
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/launcher.classpath)" \
  info.selmevia.usageanalyzer.device.Launcher "$@"
