#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources with the module's folder as $1 (and, as $2, the
# folders of the SDK modules whose manifest entries and resources merge in), after maven-dependency-plugin copied the AARs to
# target/aars (main) and target/aars-test (test scope). Unpacks their classes into target/classes
# resp. target/test-classes, runs Debian's aapt (v1, API-29 framework-res.apk) once over our res +
# every AAR's res into target/resources.ap_, generates R.java for our package and every AAR package
# (AAR classes use their own R, which is not in classes.jar), compiles them into target/classes and
# writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
cd "$1"
read -r -a LIBS <<< "${2:-}"
command -v aapt >/dev/null || { echo "android-res.sh: aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=$PWD/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
MANIFEST=src/main/AndroidManifest.xml
# a module without a manifest of its own gets a bare one, named after its folder
if [ ! -f "$MANIFEST" ]; then
  MANIFEST=$T/module-manifest.xml
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="io.telvetor.module.m%s">\n<uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34" />\n<application>\n</application>\n</manifest>\n' "$(basename "$PWD" | tr -cd 'a-z0-9')" > "$MANIFEST"
fi
OWNRES=(); [ -d src/main/res ] && OWNRES=(-S src/main/res)
RES=() PKGS=()
# SDK modules merged in: their res, their R package, their permissions and <application> children
for lib in "${LIBS[@]}"; do
  [ -d "$lib/src/main/res" ] && RES+=(-S "$lib/src/main/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/src/main/AndroidManifest.xml" | head -1)")
done
# main AARs -> target/classes, test-scope AARs -> target/test-classes
for pair in "aars:classes" "aars-test:test-classes"; do
  for aar in "$T/${pair%%:*}"/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$T/${pair#*:}" || [ $? -eq 1 ]; done
    if [ -d "$d/res" ]; then
      # aapt1 knows no <id name=".."/> shorthand (aapt2 does)
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      RES+=(-S "$d/res")
    fi
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
# framework attrs newer than the API-29 framework-res.apk (e.g. android:lStar) are unknown to aapt:
# keep declare-styleable entries as a local attr with the same R field name, drop other uses
aapt dump resources "$FRAMEWORK" | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$T/framework-attrs.txt"
for x in $(grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' "$T"/aar/*/res --include='*.xml' |
           sed -E 's/name="android:([^"]*)"/\1/; s/android:([^=]*)=/\1/' | sort -u | comm -23 - "$T/framework-attrs.txt"); do
  echo "android-res.sh: framework attr android:$x unknown to aapt, rewriting"
  grep -rlE "android:$x\b" "$T"/aar/*/res --include='*.xml' | xargs sed -i -E \
    -e "s#<attr name=\"android:$x\"[[:space:]]*/>#<attr name=\"android_$x\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g" \
    -e "/<item name=\"android:$x\"/d" -e "s#android:$x=\"[^\"]*\"##g"
done
# Manifest compiled into the APK (Robolectric reads that one): ours + the <application> children of
# test-scope AARs (ui-test-manifest's ComponentActivity for createComposeRule(), androidx.test:core's
# activities). Not a real manifest merger: main AARs' providers/receivers are left out on purpose.
for aar in "$T"/aars-test/*.aar; do
  awk '/<application/{f=!/\/>/;next} /<\/application>/{f=0} f' "$T/aar/$(basename "$aar" .aar)/AndroidManifest.xml"
done > "$T/test-app-entries.xml"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
for lib in "${LIBS[@]}"; do
  awk '/<application/{f=!/\/>/;next} /<\/application>/{f=0} f' "$lib/src/main/AndroidManifest.xml" |
    sed -E "s#android:name=\"\.#android:name=\"$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/src/main/AndroidManifest.xml" | head -1).#g"
done >> "$T/test-app-entries.xml"
LIB_PERMS=$(for lib in "${LIBS[@]}"; do grep -h '<uses-permission' "$lib/src/main/AndroidManifest.xml"; done | sort -u)
PERMS="$LIB_PERMS" awk -v f="$T/test-app-entries.xml" '/<application/&&ENVIRON["PERMS"]!=""{print ENVIRON["PERMS"]} /<\/application>/{while((getline l<f)>0)print l} {print}' "$MANIFEST" |
  sed "s#\${applicationId}#$APP_PKG#g" > "$T/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$T/AndroidManifest.xml" "${OWNRES[@]}" "${RES[@]}" \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac --release 17 -nowarn -d "$T/classes" @"$T/r-sources.txt"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
PROPS
