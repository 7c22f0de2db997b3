#!/usr/bin/env bash
# Makes the Android parts that Maven cannot: unpacks the support library AARs (their classes into
# target/classes, androidx.test:monitor's into target/aar-test/classes), then has aapt make R and
# package the manifest and resources for Robolectric.
set -euo pipefail
target=$1
framework=$2
cd "$target"
mkdir -p classes aar-test/classes generated-sources/r
unpack() { # unpack <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        dir="$1/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$2" && jar xf "$dir/classes.jar")
        fi
    done
    rm -rf "$2/META-INF"
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/aar-test/classes"
aapt package -f -m --auto-add-overlay \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res -S aar/recyclerview-v7/res \
    --extra-packages android.support.v7.recyclerview \
    -I "$framework" -J generated-sources/r -F resources.ap_
