#!/usr/bin/env bash
# Unpacks the Android libraries Maven copied to target/libs (AARs: classes into target/classes,
# res for aapt; the PullToRefresh apklib: its src into generated sources) and makes R with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/unpacked $t/generated-sources/r $t/generated-sources/pulltorefresh
mkdir -p $t/unpacked $t/classes $t/generated-sources/r $t/generated-sources/pulltorefresh
res=() pkgs=()
for f in $t/libs/*.aar $t/libs/*.apklib; do
  d=$t/unpacked/$(basename "$f")
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/src" ]; then
    cp -r "$d/src/." $t/generated-sources/pulltorefresh/
  fi
done
find $t/generated-sources/pulltorefresh -name 'PullToRefreshWebView*.java' -delete
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_
