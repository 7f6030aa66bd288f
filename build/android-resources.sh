#!/bin/bash
# Unpacks the AARs onto the class paths and links the app's resources with aapt:
# R classes for the app and every library package, and target/resources.ap_ for Robolectric.
set -e
base="$1"; target="$2"
cd "$target"
rm -rf aar-unpacked && mkdir -p aar-unpacked classes test-classes generated-sources/r

unpack() { # $1 = folder of AARs, $2 = class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack aars classes
unpack test-aars test-classes

res_args=(); packages=()
for dir in aar-unpacked/*; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J generated-sources/r -F resources.ap_ 2>&1 | { grep -v "nothing matches overlay file" || true; }

mkdir -p test-classes/com/android/tools
echo "android_resource_apk=$target/resources.ap_" > test-classes/com/android/tools/test_config.properties
