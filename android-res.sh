#!/bin/bash
# After dependency:copy-dependencies (target/aars/*.aar): put every AAR's classes on the class path
# (target/classes), link all resources into target/app.ap_ with aapt2, compile R classes, write Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target} FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/flat $T/r-src $T/lstar && mkdir -p $T/classes/com/android/tools $T/aar $T/flat $T/r-src
# framework-res.apk is API 29; androidx.core's res use android:lStar (API 31): give aapt2 a one-attr 'android' package with its real id
mkdir -p $T/lstar/res/values && cd $T/lstar
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > res/values/values.xml
echo '<manifest package="android"/>' > AndroidManifest.xml
aapt2 compile --dir res -o res.zip && aapt2 link -o lstar.apk --manifest AndroidManifest.xml res.zip && cd - >/dev/null
pkgs=() libs=()
for a in $T/aars/*.aar; do
  n=$(basename $a .aar) d=$T/aar/$n; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  if [ -d $d/res ]; then aapt2 compile --dir $d/res -o $T/flat/$n.zip; libs+=(-R $T/flat/$n.zip); fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/app.ap_ -I $FW -I $T/lstar/lstar.apk --manifest src/main/AndroidManifest.xml -A src/main/assets \
  --auto-add-overlay "${libs[@]}" -R $T/flat/app.zip \
  --java $T/r-src --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $T/classes $(find $T/r-src -name R.java)
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.lantevik
P
