#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (pom.xml). Maven downloads the AAR libraries but puts
# them on no class path, so this script:
#  - copies the classes of each AAR into target/classes (test-only AARs into target/test-classes);
#  - compiles the app's resources with those of the AARs using Debian's aapt, giving R.java for the app
#    and each library package, and target/aapt/resources.ap_;
#  - writes the file that tells Robolectric where the resources and the manifest are.
# Usage: prepare.sh <project dir> <app package>
set -euo pipefail
base=$1
pkg=$2
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" "$t/aapt" \
    "$t/test-config/com/android/tools"

runtime=$(tr ':' '\n' < "$t/aar-runtime.txt")
tests=$(tr ':' '\n' < "$t/aar-test.txt")

resdirs=()
packages=()

# Unpacks one AAR and copies its classes into the given folder.
unpack() {
    local aar=$1 out=$2 dir jar
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -q -o "$jar" -d "$out" -x 'META-INF/*' 2> /dev/null || [ $? -eq 11 ]
        fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 10 reads resources written for aapt2 once these forms are rewritten.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" \(name="android:[^"]*"\)/<attr \1/g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in $runtime; do
    unpack "$aar" "$t/classes"
done
for aar in $tests; do
    grep -qxF "$aar" <<< "$runtime" || unpack "$aar" "$t/test-classes"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$t/generated-sources/aapt" -F "$t/aapt/resources.ap_" \
    --extra-packages "$extra" \
    -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}"

cat > "$t/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/aapt/resources.ap_
android_custom_package=$pkg
android_merged_manifest=$base/src/main/AndroidManifest.xml
EOF
