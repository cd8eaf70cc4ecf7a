#!/usr/bin/env bash
# generate-sources step (exec-maven-plugin), run after dependency:copy-dependencies has put
# the AARs into target/aar/main (compile/runtime scope) and target/aar/test (test scope only).
#  1. unpacks every AAR; its classes.jar (+ libs/*.jar) goes into target/classes (main AARs)
#     or target/test-classes (test-only AARs), which are on javac's and surefire's class path;
#  2. aapt: src/main/res + the res/ of every main AAR -> R.java for the app package and for
#     each library package (--extra-packages), and a resource apk for Robolectric;
#  3. writes com/android/tools/test_config.properties, which Robolectric reads.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
B=$PWD/target
MANIFEST=$PWD/src/main/AndroidManifest.xml
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "android-prepare.sh: run apt-get install aapt android-framework-res" >&2; exit 1; }
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

rm -rf "$B/aar/unpacked" "$B/generated-sources/r" "$B/android"
mkdir -p "$B/aar/unpacked" "$B/generated-sources/r" "$B/android" "$B/classes" "$B/test-classes/com/android/tools"

res_args=()
extra_pkgs=()
unpack() { # $1 = aar, $2 = where its classes go, $3 = "res" to use its resources
  local d="$B/aar/unpacked/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
  if [ "${3:-}" = res ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res_args+=(-S "$d/res")
    extra_pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
  fi
}
for aar in "$B"/aar/main/*.aar; do unpack "$aar" "$B/classes" res; done
for aar in "$B"/aar/test/*.aar; do unpack "$aar" "$B/test-classes"; done

assets_args=()
if [ -d src/main/assets ]; then assets_args=(-A src/main/assets); fi

# The app's res comes first: with several -S, the first one wins.
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" "${assets_args[@]}" \
  --extra-packages "$(IFS=:; echo "${extra_pkgs[*]}")" \
  -J "$B/generated-sources/r" \
  -F "$B/android/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$B/android/resources.ap_
android_custom_package=$(pkg_of "$MANIFEST")
PROPS
