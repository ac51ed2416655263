#!/usr/bin/env bash
# Unpacks the Support Library AARs (classes into target/classes, test AARs into
# target/test-aar-classes) and compiles the app's and the AARs' resources with aapt into R.java
# and the resource package that Robolectric reads.
set -euo pipefail
target="$1"
project="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/aar" "$target/generated-sources/aapt"

unpack() { # aar-file, folder for its classes
  local dir="$target/aar/$(basename "$1" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$1")
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j")
  done
  rm -rf "$2/META-INF"
  echo "$dir"
}

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$target/test-aar-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$project/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$project/src/main/res" "${res_args[@]}" \
  -A "$project/src/main/assets" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" \
  -F "$target/resources.ap_"
