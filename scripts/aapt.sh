#!/bin/bash
# Unpacks the AAR dependencies into the class output and runs aapt: R.java for the app and for every
# library package, and the resource APK that Robolectric reads.
# Usage: aapt.sh <build dir> <project dir>
set -e
T=$1
B=$2
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
RES=()
PKGS=()
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
ASSETS=()
[ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" "${ASSETS[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
