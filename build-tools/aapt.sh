#!/bin/bash
# Unpacks the AARs, puts their classes (classes.jar and libs/*.jar) on the class path (target/classes) and makes the R classes
# and the resource package that Robolectric loads, with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target; mkdir -p $T/classes/com/android/tools $T/generated-sources/r
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); [ -d $T/aars/$n ] || { mkdir -p $T/aars/$n; unzip -qo "$f" -d $T/aars/$n; }
done
RES=(-S src/main/res); PKGS=com.bellenor.liban
for d in $T/aars/*/; do
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd $T/classes && unzip -qo "../../$j" -x 'META-INF/*' 2>/dev/null || true); done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" \
  -J $T/generated-sources/r -F $T/resources.ap_
B=$(pwd)/$T
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.ralrorix.an.app
P
echo "$B/classes:$B/generated-sources/r:$(cat $T/dependency-classpath.txt)" > $T/classpath.txt
