#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the copied aars on the classpath
# (the app's into target/classes, the tests' into target/test-classes), then makes R and the
# resources apk from the app's res and the libraries' res with Debian's aapt.
set -eu
cd "$(dirname "$0")/.."
for kind in main test; do
  to=target/classes; [ $kind = test ] && to=target/test-classes
  mkdir -p $to target/aars/x
  for aar in target/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=target/aars/x/$(basename "$aar" .aar)
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $to; fi
  done
done
res=""
for d in target/aars/x/*/res; do [ -d "$d" ] && res="$res -S $d"; done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.v7.preference:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat \
  -J target/generated-sources/r -F target/resources.ap_
