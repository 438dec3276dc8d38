#!/usr/bin/env bash
# Unpacks the AARs copied to <target>/aars, runs aapt over the app's resources and theirs, compiles
# the R classes into <target>/classes and writes Robolectric's test_config.properties.
# Usage: build-resources.sh <app src/main> <target>
set -euo pipefail
main=$(cd "$1" && pwd)
target=$(cd "$2" && pwd)
aars="$target/aars"; unpacked="$target/unpacked"; gen="$target/generated-r"; classes="$target/classes"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$unpacked" "$gen"; mkdir -p "$unpacked" "$gen" "$classes" "$target/merged-assets"

res_args=(-S "$main/res")
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/merged-assets/"
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # A library needs its own R class only when its classes read it.
    if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -a -c "${pkg//.//}/R\\\$" > /dev/null; then
      packages+=("$pkg")
    fi
  fi
done
[ -d "$main/assets" ] && cp -r "$main/assets/." "$target/merged-assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$target/merged-assets" -I "$framework" ${extra:+--extra-packages "$extra"} \
  -J "$gen" -F "$target/resources.ap_"

javac --release 8 -nowarn -d "$classes" $(find "$gen" -name '*.java')

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$main/AndroidManifest.xml" | head -1)
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$target/merged-assets
android_custom_package=$app_pkg
PROPS
