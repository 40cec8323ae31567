#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by exec-maven-plugin at generate-sources:
# unpacks the AARs that copy-dependencies left in target/aars (their classes into target/classes,
# as the app would pack them), makes R.java and the resource apk with Debian's aapt, writes the
# Robolectric test config and builds the engine stand-in libGame.so with gcc.
# Usage: build/android.sh JAVA_HOME FRAMEWORK_RES_APK   (from the project's root)
set -euo pipefail
JDK=$1
FRAMEWORK=$2
BASE=$(pwd)
T=$BASE/target

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-config/com/android/tools" "$T/native"

res_dirs=()
packages=()
for aar in "$T"/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt reads <item type="id"/> but not the short <id/> form of some AARs.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$BASE/src/test/assets" ] && assets=(-A "$BASE/src/test/assets")
aapt package -f -m --auto-add-overlay -0 '' \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res_dirs[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" "${assets[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.galreto.trickydoors
PROPS

gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$T/native/libGame.so" "$BASE/stubs/engine/game.c"
