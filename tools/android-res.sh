#!/usr/bin/env bash
# run by exec-maven-plugin in generate-sources: tools/android-res.sh BASEDIR BUILD_DIR
set -euo pipefail
base=$1 target=$2
fw=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip perl; do
  command -v "$tool" >/dev/null || { echo "$tool not found: run tools/setup.sh" >&2; exit 1; }; done
[ -f "$fw" ] || { echo "$fw not found: run tools/setup.sh" >&2; exit 1; }
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/r
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$gen"
res_args=(-S "$base/src/main/res")          # app res first = highest priority
packages=net.cysadex.android.softphone      # second R package used by the app's code
unpack() {   # $1 = file with ':'-separated AAR paths, $2 = where their classes go
  local list=$1 dest=$2 a n d j pkg
  [ -s "$list" ] || return 0
  IFS=: read -ra aars < "$list" || true   # file has no trailing newline
  for a in "${aars[@]}"; do
    n=$(basename "$a" .aar); d=$target/aar/$n
    if [ ! -f "$d/.done" ] || [ "$a" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
      if [ -d "$d/res" ]; then   # aapt2-only syntax -> aapt v1
        find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
          's/<id (name="[^"]*")\s*\/>/<item type="id" $1\/>/g; s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
      fi
      touch "$d/.done"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
    if [ "$dest" = "$target/classes" ]; then
      if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
      if [ -s "$d/R.txt" ]; then   # library code reads its own R class
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        packages+=":$pkg"; fi
    fi
  done
}
unpack "$target/aars-main.txt" "$target/classes"
unpack "$target/aars-test.txt" "$target/test-classes"
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" "${assets[@]}" -I "$fw" \
  -J "$gen" --extra-packages "$packages" \
  --output-text-symbols "$target" -F "$target/resources.ap_"
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<CFG
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=net.cysadex.triplet
CFG
