#!/usr/bin/env bash
# Android part of the build, run by Maven before compiling:
# 1. unpacks each AAR dependency and puts the classes of its classes.jar (and libs/*.jar) into the
#    class output folder, which is on every class path (Maven puts no AAR on a class path);
# 2. makes R with Debian's aapt: com.chance.dating.R, the same R in ru.zendavex.app (three files
#    there use R unimported), com.lokalise.sdk, and each library package whose AAR has resources;
# 3. writes the resource APK and the config with which Robolectric reads it.
# Usage: prepare-android.sh <folder of .aar files> <build folder> <class output folder> <framework-res.apk>
set -euo pipefail
aars=$1 out=$2 classes=$3 framework=$4
root=$(cd "$(dirname "$0")" && pwd)
res=(-S "$root/src/main/res")
packages=ru.zendavex.app:com.lokalise.sdk
mkdir -p "$classes" "$out/generated-sources/r" "$out/robolectric-config/com/android/tools"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    # aapt1 knows no <id> tag in values: write it as the <item type="id"> it stands for.
    [ -d "$dir/res/values" ] && sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$classes" && jar xf "$jar" && rm -rf META-INF)
    done
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=":$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" -I "$framework" \
  --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/robolectric-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.chance.dating
EOF
