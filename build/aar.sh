#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes into target/classes and its
# resources beside it, then let aapt make R (for the app and the libraries that read their own R)
# and the resource table that Robolectric loads.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/aar-res"
libs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-res/$name"
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"; }
  if [ -f "$dir/classes.jar" ] && [ ! -f "$t/classes/.aar-$name" ]; then
    unzip -q -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*' && touch "$t/classes/.aar-$name"
  fi
  case "$name" in
    *.appcompat-v7-*|*.support-compat-*|*.recyclerview-v7-*|*.preference-v7-*|*.coordinatorlayout-*) libs+=(-S "$dir/res") ;;
  esac
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${libs[@]}" -A src/main/assets \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.v7.preference:android.support.coordinatorlayout \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
