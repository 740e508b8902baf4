#!/usr/bin/env bash
# Android build step that Maven has no plugin for, run in generate-sources (pom.xml):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes where kotlinc
# and surefire see them, runs Debian's aapt over the app's and the libraries' resources
# (com.garvitro.R and each library's R with one set of ids, and the resource package),
# and tells Robolectric where that package is.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res_args=()
pkgs=()
for aar in "$out"/aars/*.aar; do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        # Debian's aapt reads <item type="id" .../> but not <id .../>
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

# src/main/java without views/removed, which is referenced by nothing and stays out of the compile
rm -rf "$out/main-src"
(cd "$base/src/main/java" && find . -path ./com/garvitro/views/removed -prune -o -type f -print) |
while read -r f; do
    mkdir -p "$out/main-src/$(dirname "$f")"
    ln -s "$base/src/main/java/$f" "$out/main-src/$f"
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.garvitro
PROPS
