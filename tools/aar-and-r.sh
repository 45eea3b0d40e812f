#!/usr/bin/env bash
# Build step called by pom.xml: unpacks the AARs that Maven copied, puts their classes on the class path
# (main AARs into classes/, test AARs into test-classes/), makes R with Debian's aapt from the app's and the
# AARs' resources, and writes the resources apk and test_config.properties that Robolectric reads.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()
for kind in main test; do
    classes=$out/classes
    if [ "$kind" = test ]; then classes=$out/test-classes; fi
    mkdir -p "$classes"
    for aar in "$out/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$out/aar/unpacked/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                if [ -e "$jar" ]; then unzip -qo "$jar" -d "$dir/jar-classes"; fi
            done
            rm -rf "$dir/jar-classes/META-INF"
        fi
        if [ -d "$dir/jar-classes" ]; then cp -r "$dir/jar-classes/." "$classes/"; fi
        if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.lanrotro.trichat
PROPS
