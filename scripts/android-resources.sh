#!/usr/bin/env bash
# Unpacks the AARs Maven copied into target/aars (classes into target/classes, test-only ones into
# target/test-classes) and runs Debian's aapt over src/main/res and every AAR's res: R classes for
# the app, its other R packages and each library go to target/generated-sources/r, and the linked
# resources (with src/main/assets) to target/resources.apk, which Robolectric loads.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res_args=() packages=()
unpack() { # $1 = aar file, $2 = classes folder
  local name dir
  name=$(basename "$1" .aar)
  dir="$t/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    # aapt 10 reads <item type="id"> only, not the newer <id> tag
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    touch "$dir/.done"
  fi
  if [ "$2" = "$t/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ "$2" = "$t/classes" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done
packages+=(com.brivatia.scanqr com.brivatia.auth com.brivatia.commonui com.brivatia.basevpn com.elvetia.certification)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# the tree holds its own androidx.cardview.R
extra=$(printf '%s\n' "${packages[@]}" | grep -vx androidx.cardview | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.apk" \
  --extra-packages "$extra"
# the tree holds its own com.brivatia.peanuthull.Manifest
rm -f "$t/generated-sources/r/com/brivatia/peanuthull/Manifest.java"
