#!/usr/bin/env bash
# Puts every AAR's classes on the class path and makes R and the resources apk from src/main/res and
# every AAR's res with Debian's aapt; writes the resource config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/classes/com/android/tools target/generated-sources/r
res=(-S src/main/res)
pkgs=
for a in target/aar/*.aar; do
    d=${a%.aar}
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
done
pkgs=$(tr ':' '\n' <<< "${pkgs#:}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$pkgs" -F target/resources.ap_
cat > target/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.split.vpn.free
END
