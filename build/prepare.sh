#!/usr/bin/env bash
# Build step run by the pom before compiling: unpacks the androidx AARs onto the classpath,
# compiles the resources with aapt into R.java and the resource package Robolectric loads,
# and builds the native library SgpUtility for the host JVM.
set -euo pipefail
base=$1; out=$base/target
rm -rf "$out/aar" "$out/generated-sources/r"; mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/native"
res=(-S "$base/src/main/res"); pkgs=()
for a in "$out"/aars/*.aar; do
  d=$out/aar/$(basename "$a" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$out/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/app.ap_"
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" -o "$out/native/libSgpUtility.so" "$base"/src/main/jni/*.c
