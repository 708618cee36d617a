#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AARs, makes R with aapt and builds the
# native decoder stand-in (stubs/tqlfilter) for JNA.
set -euo pipefail
target=target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native" "$target/aar"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# AARs that only the tests use (Robolectric's androidx.test) go to the test classes.
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
    [ -e "$aar" ] && [ ! -e "$target/aars/$(basename "$aar")" ] || continue
    unzip -p "$aar" classes.jar > "$target/test-aar.jar"
    unzip -q -o "$target/test-aar.jar" -d "$target/test-classes" -x 'META-INF/*'
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" ${extra:+--extra-packages "$extra"}
if [ -d stubs/tqlfilter ]; then
    gcc -shared -fPIC -O2 -o "$target/native/libtqlfilter.so" stubs/tqlfilter/*.c
fi
