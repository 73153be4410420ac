#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources, after the AARs are copied to target/aar/{main,test}:
# unpacks each AAR, puts its classes on the class path, makes R and the resource package with
# Debian's aapt, and writes the test config from which Robolectric reads them.
set -e
cd "$(dirname "$0")/../.."
t=$PWD/target; res=(); pkgs=()
for a in "$t"/aar/*/*.aar; do
  d=$t/aar/x/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  if [[ $a == */test/* ]]; then out=$t/test-classes; else
    out=$t/classes; pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
    [ -d "$d/res" ] && res+=(-S "$d/res")
  fi
  mkdir -p "$out"; unzip -qo "$d/classes.jar" -d "$out"
done
# Debian's aapt (Android 10) rejects <id/> and the API 31 attr android:lStar in these AARs.
find "$t/aar/x" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' \
  -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
rm -rf "$t/gen"; mkdir -p "$t/gen" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/gen" -F "$t/app.apk"
javac -nowarn --release 17 -d "$t/classes" $(find "$t/gen" -name '*.java')
printf '%s\n' "android_resource_apk=$t/app.apk" "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_custom_package=com.pelmevex.recordatorios" > "$t/test-classes/com/android/tools/test_config.properties"
