#!/usr/bin/env bash
# Build step run by the pom from target/: unpacks the AARs that maven-dependency-plugin copied into
# aars/, puts their classes into classes/, and links src/main/res with Debian's aapt, writing R
# sources for the app and every library package into r/ and the resource table into resources.ap_.
set -euo pipefail
framework_res=$1
rm -rf aar r && mkdir -p aar r classes
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  for j in "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d classes; done
done
# aapt 1 reads neither post-29 framework attributes nor the <id name=".."/> shorthand.
find aar -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
  -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
packages=$(for m in aar/*/AndroidManifest.xml; do grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2; done | sort -u | paste -sd:)
res=()
for d in aar/*/res; do [ ! -d "$d" ] || res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$framework_res" \
  -S ../src/main/res -A ../src/main/assets "${res[@]}" --extra-packages "$packages" -J r -F resources.ap_
