#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to target/aar.
# Puts each AAR's classes.jar (+ libs/*.jar) into target/classes and runs aapt over app + AAR resources:
# R.java (app and library packages) -> target/generated-sources/r, compiled resources -> target/resources.ap_
set -e
cd "$(dirname "$0")"
T=$PWD/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
RES="" PKGS=""
mkdir -p "$T/classes" "$T/generated-sources/r"
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
  done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
exec aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res $RES \
  --extra-packages "${PKGS#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
