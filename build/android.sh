#!/usr/bin/env bash
# Called by pom.xml before compiling: unpacks the support library's AARs onto the class paths,
# runs aapt for R and the resource apk that Robolectric reads, and builds libnative-lib.so.
# Argument: the JDK's home (for jni.h).
set -eu
t=target
rm -rf $t/aar $t/test-aars
mkdir -p $t/aar $t/classes $t/test-aars/com/android/tools $t/generated-sources/r $t/native
res=()
packages=()
for aar in $t/aars/compile/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
# Robolectric's own AARs go on the test class path only (see surefire's additionalClasspathElements).
for aar in $t/aars/test/*.aar; do
    unzip -p "$aar" classes.jar > $t/aar/test.jar
    unzip -qo $t/aar/test.jar -d $t/test-aars
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
cat > $t/test-aars/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.welrarex.audiothermometer
PROPERTIES
g++ -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" src/main/cpp/native-lib.cpp -o $t/native/libnative-lib.so
