#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths, compiles the app's
# and the libraries' resources with Debian's aapt into the resource APK that Robolectric reads,
# and generates the libraries' R classes.
# Usage: android-prepare.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

aars=$target/aar-unpacked
rm -rf "$aars" "$target/generated-sources/r" "$target/assets"
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/assets"

res_args=()
packages=()
for aar in "$target"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Main AARs go on the main class path; the test-only ones on the test class path.
    if [ -f "$target/aars/main/$name.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    rm -f "$out/module-info.class"
    if [ -d "$dir/res" ]; then
        # aapt v1 wants <item type="id"> and lacks API 31's android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d'
        res_args+=(-S "$dir/res")
    fi
    # The libraries' assets (PDFBox's fonts and glyph lists) go into the resource APK too.
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" -A "$target/assets" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# R.java in the sources is the app's own R; keep aapt's out of the way.
rm -f "$target/generated-sources/r/com/zenvabex/accessibility/R.java"

# androidx.core reads ColorStateListItem_android_lStar, whose attribute aapt v1 can't compile:
# give it the index of ColorStateListItem_lStar.
core_r=$target/generated-sources/r/androidx/core/R.java
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
    index=$(sed -n 's/.*int ColorStateListItem_lStar = \([0-9]*\);.*/\1/p' "$core_r" | head -1)
    sed -i "s/^\( *\)public static int ColorStateListItem_lStar = /\1public static int ColorStateListItem_android_lStar = $index;\n&/" "$core_r"
fi

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenvabex.accessibility
EOF

