#!/usr/bin/env bash
# Build step run by Maven (generate-sources), from the project's root:
# - unpacks each AAR's classes.jar onto the class path (main AARs into target/classes, test-only
#   AARs into target/test-classes), as no Android Gradle plugin does it here;
# - runs Debian's aapt over AndroidManifest.xml and res/ (with the res/ of the AARs whose R the app
#   needs at run time): R.java into target/generated-sources/r, the resources package into
#   target/app-resources.ap_;
# - writes Robolectric's test_config.properties, which points its binary resource mode at them.
set -euo pipefail
target="$PWD/target"
unpack() { # $1: folder of AARs, $2: class output folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        mkdir -p "$target/aars/unpacked/$name"
        unzip -qo "$aar" -d "$target/aars/unpacked/$name"
        if [ -f "$target/aars/unpacked/$name/classes.jar" ]; then
            unzip -qo "$target/aars/unpacked/$name/classes.jar" -d "$2"
        fi
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

res_of() { ls -d "$target"/aars/unpacked/"$1"-*/res; }
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
# Debian's aapt knows API 29's attributes: its copy of the manifest drops specialUse (API 34).
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f --auto-add-overlay \
    -M "$target/AndroidManifest.xml" \
    -S src/main/res -S "$(res_of work-runtime)" -S "$(res_of startup-runtime)" \
    --extra-packages androidx.work:androidx.startup \
    -I /usr/share/android-framework-res/framework-res.apk \
    -m -J "$target/generated-sources/r" \
    -F "$target/app-resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app-resources.ap_
android_custom_package=com.dalbenor.app
EOF
