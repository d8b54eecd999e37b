#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res/ for aapt), then has Debian's aapt
# build R and the resource table that Robolectric loads (see README.md, "Build").
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r
pkgs=""
resdirs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    pkgs="$pkgs:$p"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --custom-package com.valtetro.android --extra-packages "com.valberen.android$pkgs" \
  -F $T/app.ap_
printf 'android_resource_apk=%s\nandroid_custom_package=com.valtetro.android\n' "$(cd $T && pwd)/app.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
