#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the androidx AARs' classes on the class paths,
# builds the resource package with aapt, and copies the sources that compile to target/src-main.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
EXCLUDED="${1:-}"
rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/src-main"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$T/generated-sources/r"

res_args=() packages=()
for kind in main test; do
  dest="$T/classes"; [ "$kind" = test ] && dest="$T/test-classes"
  for aar in "$T/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar) work="$T/aar-res/$name"
    mkdir -p "$work"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$work" 2>/dev/null || true
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ -d "$work/res" ]; then
      find "$work/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' -e '/<item name="android:lStar">[^<]*<\/item>/d' \
        -e 's# android:lStar="[^"]*"##g' {} +
      res_args+=(-S "$work/res")
    fi
    if [ -s "$work/R.txt" ]; then
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
    fi
  done
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$T/resources.ap_"
# The app's own R is src/main/java/ru/daltalio/reader/R.java (its ids are pinned by res/values/public.xml).
rm -f "$T/generated-sources/r/ru/daltalio/reader/R.java"

cp -r src/main/java "$T/src-main"
for f in $EXCLUDED; do rm -f "$T/src-main/$f"; done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ru.daltalio.reader
PROPS
