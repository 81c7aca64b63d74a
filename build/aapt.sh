#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars (compile and runtime) and target/test-aars (test), puts their classes.jar and
# libs/*.jar on the class paths (target/classes, target/test-classes), and compiles the app's
# resources with theirs using Debian's aapt v1 into R sources and target/resources.ap_, which
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
t=$1 fw=$2
top=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$t/aar"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
unpack() { # folder of .aar files, where they go, class output folder
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d="$2/$(basename "$a" .aar)"
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
    done
  done
}
unpack "$t/aars" "$t/aar/main" "$t/classes"
unpack "$t/test-aars" "$t/aar/test" "$t/test-classes"
res=()
for d in "$t"/aar/main/*/res; do
  [ -d "$d" ] || continue
  # aapt v1 knows neither aapt2's short <id/> form nor API 31's android:lStar.
  find "$d" -path '*values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d")
done
extra=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.biometric:androidx.core
extra=$extra:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
extra=$extra:androidx.startup:com.google.android.gms.common
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${res[@]}" -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ralmevel.tm_eip_app
PROPS
