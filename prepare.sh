#!/usr/bin/env bash
# Does what Maven can't for this Android build, before `mvn test`:
# puts each AAR's classes.jar into the local Maven repository as a jar, makes R and the resource apk
# with Debian's aapt (apt-get install aapt android-framework-res unzip), and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/target/android
repo=$HOME/.m2/repository
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/config/com/android/tools" target/generated-sources/r
mvn -B -q -Daar.type=aar dependency:copy-dependencies -DincludeTypes=aar -Dmdep.useRepositoryLayout=true -DoutputDirectory="$out/aars"

res=() packages=()
for aar in $(cd "$out/aars" && find . -name '*.aar' -printf '%P\n'); do
  name=${aar%.aar}
  mkdir -p "$out/x/$name"
  unzip -qo "$out/aars/$aar" -d "$out/x/$name"
  cp "$out/x/$name/classes.jar" "$repo/$name.jar"
  rm -f "$repo/$name.jar.lastUpdated"
  [ -d "$out/x/$name/res" ] && res+=(-S "$out/x/$name/res")
  [ -s "$out/x/$name/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/x/$name/AndroidManifest.xml")")
done
# aapt 1 rejects <id name="x"/>, and the Android 10 framework it links against has no android:lStar.
find "$out/x" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' {} +

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=com.example\n' "$out/resources.ap_" \
  > "$out/config/com/android/tools/test_config.properties"
