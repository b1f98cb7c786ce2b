#!/usr/bin/env bash
# Compiles the SDK's resources with the unpacked AARs' ones: R for every package, the resource package, and the
# test_config.properties through which Robolectric finds the manifest and resources.
set -eu
root=$1 aars=$2 out=$3
args=() pkgs=com.privetec.sdk.seayooaccount:com.privetec.sdk.seayoostore
for d in "$aars"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs=$pkgs:$p
done
[ -d "$root/src/main/assets" ] && args+=(-A "$root/src/main/assets")
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.privetec.sdk
PROPS
