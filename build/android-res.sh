#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs and the viewpagerindicator apklib that
# Maven copied into target/aar, puts their classes on the class paths and links every res folder with
# Debian's aapt into R classes and the resources apk that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
A=$T/aar
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-sources/vpi/com/viewpagerindicator"
res=(-S src/main/res)
packages=""
for f in "$A"/*.aar; do
    d=${f%.aar}
    rm -rf "$d" && unzip -qo "$f" -d "$d"
    case $(basename "$f") in androidx.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && { unzip -qqo "$j" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? = 11 ]; }
    done
    if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
        res+=(-S "$d/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
# Only CirclePageIndicator and its interface are taken from the apklib's sources.
v=$A/viewpagerindicator
rm -rf "$v" && unzip -qo "$A"/com.viewpagerindicator.library-*.apklib -d "$v"
cp "$v"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java "$T/generated-sources/vpi/com/viewpagerindicator/"
res+=(-S "$v/res")
packages="$packages:com.viewpagerindicator"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
