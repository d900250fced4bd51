#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs and the apklib that Maven copied to target/,
# builds the app's and the libraries' resources with aapt2 into R classes and target/resources.ap_,
# and tells Robolectric where that file is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/unpacked $t/compiled-res $t/generated-sources/r $t/generated-sources/viewpagerindicator
mkdir -p $t/unpacked $t/compiled-res $t/generated-sources/r $t/classes $t/test-classes/com/android/tools

packages=""
libres=()
compile_res() { # $1: res folder, $2: name
  if [ -d "$1" ] && [ -n "$(ls -A "$1")" ]; then
    aapt2 compile --dir "$1" -o "$t/compiled-res/$2.zip"
    libres+=(-R "$t/compiled-res/$2.zip")
  fi
}
unpack_classes() { # $1: jar, $2: folder
  if [ -f "$1" ]; then unzip -q -o "$1" -d "$2"; fi
}
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unpack_classes "$jar" $t/classes; done
  compile_res "$dir/res" "$name"
  packages="$packages:$(manifest_package "$dir/AndroidManifest.xml")"
done

# Only LinePageIndicator and PageIndicator of the apklib are used; its other sources do not
# compile against this API level.
for apklib in $t/aar/*.apklib; do
  dir=$t/unpacked/viewpagerindicator
  unzip -q -o "$apklib" -d "$dir" AndroidManifest.xml 'res/*' \
    src/com/viewpagerindicator/LinePageIndicator.java src/com/viewpagerindicator/PageIndicator.java
  mkdir -p $t/generated-sources/viewpagerindicator
  cp -r "$dir/src/com" $t/generated-sources/viewpagerindicator/
  compile_res "$dir/res" viewpagerindicator
  packages="$packages:$(manifest_package "$dir/AndroidManifest.xml")"
done

for aar in $t/test-aar/*.aar; do
  [ -f "$aar" ] || continue
  dir=$t/unpacked/test-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  unpack_classes "$dir/classes.jar" $t/test-classes
done

aapt2 compile --dir src/main/res -o $t/compiled-res/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${libres[@]}" -R $t/compiled-res/app.zip \
  --java $t/generated-sources/r --extra-packages "${packages#:}" -o $t/resources.ap_

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(pwd)/$t/resources.ap_" "$(pwd)/src/main/AndroidManifest.xml" \
  > $t/test-classes/com/android/tools/test_config.properties
