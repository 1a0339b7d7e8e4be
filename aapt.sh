#!/bin/bash
# Run by Maven in generate-sources: unpacks the classes of every AAR on the classpath (test-only
# ones into test-classes) and makes R for the app and each library with Debian's aapt.
set -e
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
res=() pkgs=()
for aar in $(tr ':' ' ' < target/aar-test.txt); do
    d=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=target/test-classes
    grep -qF "$aar" target/aar-main.txt && out=target/classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res -S stubs/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --custom-package catalogs.valioman.mainlibrary \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
