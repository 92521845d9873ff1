#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that target/aar holds, puts
# their classes into target/classes, and links the app's, Capacitor's and the AARs' resources
# with Debian's aapt into target/resources.ap_ and the R classes of Capacitor and the libraries.
set -euo pipefail
cd "$(dirname "$0")"
out=target
mkdir -p $out/classes $out/generated-sources/aapt $out/android
unzip -qo $out/aar/android-all-13-*.jar resources.arsc AndroidManifest.xml -d $out/android
res=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
packages=""
for aar in $out/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes -x 'META-INF/*'
  [ -d "$dir/res" ] || continue
  # aapt v1 reads only the long form of an id item.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $out/android \
  -F $out/resources.ap_ -J $out/generated-sources/aapt \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
