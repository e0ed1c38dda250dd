#!/usr/bin/env bash
# Joins the support-library AARs into the build: R from Debian's aapt over the app's and the
# AARs' resources, and the AARs' classes into target/classes.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x && mkdir -p $t/aar-x $t/generated-sources/r $t/classes
pkgs=() res=()
unjar() { unzip -qo "$1" -d $t/classes -x 'META-INF/*' >/dev/null || [ $? = 11 ]; } # 11: nothing matched -x
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unjar "$j"; done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/family.ap_
