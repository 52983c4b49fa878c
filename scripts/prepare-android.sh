#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar/<scope>/, puts their classes on the class
# path and makes the R classes and the resource package with one aapt run.
set -e
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/classes" "$T/test-classes" "$T/aar-unpacked" "$T/generated-sources/r" "$T/resources.ap_"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-unpacked" "$T/generated-sources/r"
RES_ARGS=""
PACKAGES=""
for scope_dir in "$T"/aar/*; do
  [ -d "$scope_dir" ] || continue
  scope=$(basename "$scope_dir")
  case "$scope" in test) dest="$T/test-classes" ;; *) dest="$T/classes" ;; esac
  for aar in "$scope_dir"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out="$T/aar-unpacked/$name"
    mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    if [ -f "$out/classes.jar" ]; then
      unzip -q -o "$out/classes.jar" -d "$dest"
    fi
    if [ -d "$out/res" ] && [ "$scope" != test ]; then
      RES_ARGS="$RES_ARGS -S $out/res"
    fi
    if [ -s "$out/R.txt" ] && [ "$scope" != test ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && PACKAGES="$PACKAGES:$pkg"
    fi
  done
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res $ASSETS $RES_ARGS -J "$T/generated-sources/r" \
  --extra-packages "${PACKAGES#:}" -F "$T/resources.ap_"
