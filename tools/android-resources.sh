#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path (target/classes, or target/test-classes for test AARs),
# builds R and target/resources.ap_ with Debian's aapt from src/main/res plus every AAR's res, and writes
# the test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar/unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack_classes() { # $1 unpacked AAR folder, $2 class output folder
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$2"
  done
  return 0
}

res=(); packages=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  d="$T/aar/unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  case "$aar" in
    "$T"/aar/test/*) unpack_classes "$d" "$T/test-classes"; continue ;;
    *) unpack_classes "$d" "$T/classes" ;;
  esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --custom-package com.chaoji.useing --extra-packages "$extra"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.chaoji.useing
PROPS
