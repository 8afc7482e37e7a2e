#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the exec plugin from the project root.
#   r   - unpacks the AndroidX AARs (their classes onto the class paths) and has aapt write R
#   apk - has aapt link the resources and assets into the apk that Robolectric reads
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
exploded=$target/aar/exploded

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar; do
    dir=$exploded/$(basename "$aar" .aar)
    if [ "$1" = r ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
        done
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
link=(aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}"
      -I "$framework" --extra-packages "$extra")

case "$1" in
r)
    mkdir -p "$target/aar/test-classes" "$target/generated-sources/r"
    for aar in "$target"/aar/test/*.aar; do
        unzip -p "$aar" classes.jar > "$target/aar/classes.jar"
        unzip -qo "$target/aar/classes.jar" -d "$target/aar/test-classes"
    done
    "${link[@]}" -J "$target/generated-sources/r"
    ;;
apk)
    mkdir -p "$target/assets"
    "${link[@]}" -A "$target/assets" -F "$target/resources.ap_"
    config=$target/robolectric-config/com/android/tools
    mkdir -p "$config"
    cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=valtalio.hibrainy.com.valtalio
PROPS
    ;;
esac
