#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path, runs
# aapt for R.java and the resource apk, writes Robolectric's test_config.properties, and packs the
# stand-in apps of stubs/ (see README) into APKs for the test device.
set -e
cd target
fw=/usr/share/android-framework-res/framework-res.apk
for a in aars/*.aar test-aars/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  case $a in test-*) classes=test-classes ;; *) classes=classes
    [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    [ -d "$d/res" ] && res="$res -S $d/res" ;;
  esac
  unzip -qo "$d/classes.jar" -d "$classes"
done
mkdir -p generated-sources/r test-classes/com/android/tools stub-apps
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I $fw --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.belledor.flipster\n' \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$(pwd)/resources.ap_" > test-classes/com/android/tools/test_config.properties
for app in ../stubs/device/apps/*/; do
  name=$(basename "$app")
  set --
  [ -d "$app/res" ] && set -- -S "$app/res"
  [ -d "$app/assets" ] && set -- "$@" -A "$app/assets"
  aapt package -f -M "$app/AndroidManifest.xml" "$@" -I $fw -F "stub-apps/$name.apk"
done
