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
# Debian's aapt (v1) knows no res/navigation: navigation graphs are compiled as xml resources (NavInflater reads them
# with getXml) and each R gets a navigation class holding their ids.
res=$root/src/main/res navs=()
if [ -d "$res/navigation" ]; then
  res=$out/res-aapt && rm -rf "$res" && cp -r "$root/src/main/res" "$res" && mkdir -p "$res/xml"
  for f in "$res"/navigation/*.xml; do [ -e "$f" ] && navs+=("$(basename "$f" .xml)") && mv "$f" "$res/xml/"; done
  rm -rf "$res/navigation"
fi
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$res" "${args[@]}" \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
if [ ${#navs[@]} -gt 0 ]; then
  for r in $(grep -rl "public static final class xml" "$out/generated-sources/r"); do
    fields=""
    for n in "${navs[@]}"; do
      v=$(sed -n "/public static final class xml/,/^    }/s/.* int $n=\(0x[0-9a-f]*\);/\1/p" "$r")
      [ -n "$v" ] && fields="$fields        public static final int $n=$v;\n"
    done
    sed -i "s/^public final class R {/&\n    public static final class navigation {\n$fields    }/" "$r"
  done
fi
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.privetec.sdk
PROPS
